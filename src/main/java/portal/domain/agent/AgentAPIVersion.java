/*
 * Lists the agent API versions, each carrying its integer number; V0 and V1 are marked deprecated.
 */
package portal.domain.agent;

import java.util.List;
import java.util.stream.Stream;

public enum AgentAPIVersion {
    @Deprecated
    V0(0),
    @Deprecated
    V1(1),
    V2(2);

    private final int version;
    /**
     * Built once when the class loads, from values() in declaration order, giving [0, 1, 2];
     * Stream.toList makes the list unmodifiable.
     */
    private static final List<Integer> ALL_VERSIONS =
            Stream.of(values())
                    .map(AgentAPIVersion::getVersion)
                    .toList();

    AgentAPIVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public static List<Integer> getAllVersions() {
        return ALL_VERSIONS;
    }
}
