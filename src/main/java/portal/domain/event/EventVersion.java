package portal.domain.event;

import java.util.List;
import java.util.stream.Stream;

/**
 * An enum that contains all the valid event/audit versions. This should be updated when a newer version is introduced
 */
public enum EventVersion {
    V0(0),
    V1(1);

    private final int version;

    EventVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Must stay after the constants so values() is filled in. The list is unmodifiable and follows
     * declaration order, giving [0, 1].
     */
    private static final List<Integer> ALL_VERSIONS = Stream.of(EventVersion.values()).map(EventVersion::getVersion).toList();

    public static List<Integer> getAllVersions() {
        return ALL_VERSIONS;
    }
}
