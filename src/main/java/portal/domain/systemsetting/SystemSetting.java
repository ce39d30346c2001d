/*
 * Maps one row of the system_setting table: a SystemSettingCode as primary key, a raw string value
 * and a SystemSettingType. Both enums are stored by constant name. After construction only the
 * value can change.
 */
package portal.domain.systemsetting;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A single system setting value, stored as a string and parsed by {@link SystemSettingService}.
 */
@Entity
@Table(name = "system_setting")
public class SystemSetting {

    /**
     * EnumType.STRING keeps the constant's name in the code column, so a renamed constant no
     * longer matches rows already stored.
     */
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "code")
    private SystemSettingCode id;

    @Column(name = "value")
    private String value;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private SystemSettingType type;

    /**
     * JPA needs a no-argument constructor to build instances when loading rows.
     */
    protected SystemSetting() {}

    public SystemSetting(SystemSettingCode code, String value, SystemSettingType type) {
        this.id = code;
        this.value = value;
        this.type = type;
    }

    public SystemSettingCode getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SystemSettingType getType() {
        return type;
    }

    @Override
    public String toString() {
        // The value is left out of this text; only the code and type appear.
        return "SystemSetting[id=" + id + ", type=" + type + "]";
    }
}
