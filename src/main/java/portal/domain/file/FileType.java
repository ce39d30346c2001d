/*
 * Maps each file type to the fixed download name that identifies it.
 */
package portal.domain.file;

import java.util.Optional;

public enum FileType {
    POLICY_RULES("jvc.rules");

    private final String fileName;

    FileType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Linear scan with exact, case-sensitive matching; an unknown or null name yields an empty
     * Optional.
     */
    public static Optional<FileType> forFileName(String fileName) {
        for (FileType fileType : FileType.values()) {
            if (fileType.getFileName().equals(fileName)) {
                return Optional.of(fileType);
            }
        }
        return Optional.empty();
    }
}
