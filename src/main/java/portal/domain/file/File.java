/*
 * Stores a file's bytes in the rules_file table along with its type and an MD5 checksum that
 * setContent recomputes on each assignment. Static helpers append or remove a chunk of bytes
 * separated by the platform line separator. FileService hands out the shared EMPTY instance when
 * no real file applies.
 */
package portal.domain.file;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.hibernate.envers.Audited;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import portal.domain.BaseEntity;

@Entity
@Audited
@Table(name = "rules_file")
public class File extends BaseEntity<Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(File.class);

    private static final long serialVersionUID = 5284530255539659846L;
    public static final String EMPTY_FILE_MD5  = "d41d8cd98f00b204e9800998ecf8427e"; // MD5 checksum for an empty file.
    /**
     * A fresh instance with no id, type or content; the download endpoint replaces its null
     * content with zero bytes.
     */
    public static final File EMPTY             = new File();

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "file_seq_gen")
    @SequenceGenerator(name = "file_seq_gen", sequenceName = "file_file_id_seq", allocationSize = 1)
    @Column(name = "file_id")
    private Integer id;

    @Enumerated(EnumType.STRING)
    @Column(name = "file_type_code")
    private FileType fileType;

    @Column(name = "content")
    private byte[] content;

    @Column(name = "md5_checksum")
    private String md5Checksum;

    /**
     * Generates the MD5 checksum of the given bytes.
     * @return  The MD5 checksum, or an empty string if MD5 is unavailable.
     */
    String generateMd5Checksum(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            byte[] digest = messageDigest.digest(bytes);

            // The width is twice the digest length, so 32 hex digits for MD5's 16 bytes, and zero
            // padding keeps leading zero bytes that BigInteger would drop. Signum 1 stops a high
            // first byte from reading as negative.
            return  String.format("%0" + (digest.length << 1) + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Error generating the MD5 checksum.", e);
            // On failure the checksum becomes the empty string and the content update still goes
            // ahead.
            return "";
        }
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
        // Keeps the checksum in step with the content; there is no separate setter for it.
        this.md5Checksum = generateMd5Checksum(this.content);
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] lineSeparator = System.lineSeparator().getBytes();

        // The result is first, then one line separator, then second; with a one-byte separator,
        // first a and second b give a, separator, b, three bytes in all.
        byte[] result = Arrays.copyOf(first, first.length + second.length + lineSeparator.length);
        System.arraycopy(lineSeparator, 0, result, first.length, lineSeparator.length);
        System.arraycopy(second, 0, result, first.length + lineSeparator.length, second.length);
        return result;
    }

    public static byte[] erase(byte[] original, byte[] pieceToErase) {
        String pieceToEraseStr = new String(pieceToErase);
        StringBuffer result = new StringBuffer(new String(original));
        // Both arrays are decoded with the default charset and only the first occurrence is found;
        // with no match the original array itself is returned.
        int start = result.indexOf(pieceToEraseStr);

        if (start < 0) return original;

        // Also removes the line separator that concat placed after the piece. With a one-byte
        // separator, original a, separator, b, separator and piece b give start 2, so indexes 2
        // and 3 go, leaving a and one separator.
        result.delete(start, start + pieceToEraseStr.length() + System.lineSeparator().getBytes().length);
        return result.toString().getBytes();
    }

}
