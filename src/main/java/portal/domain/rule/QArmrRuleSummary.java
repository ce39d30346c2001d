/*
 * A Querydsl query type that mirrors ArmrRuleSummary's persistent fields as typed paths, for
 * building type-checked queries on rules. The static armrRuleSummary instance serves as the
 * default root. The mod path is a nested query type that is built only when the path inits allow
 * it.
 */
package portal.domain.rule;

import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrSeverity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;
import portal.domain.mod.QArmrMod;
import portal.domain.rule.ruleswizard.RulesWizardType;

/**
 * QArmrRuleSummary is a Querydsl query type for ArmrRuleSummary
 */
public class QArmrRuleSummary extends EntityPathBase<ArmrRuleSummary> {

    private static final long serialVersionUID = 2039206634L;

    /**
     * DIRECT2 builds the entity paths of direct properties two levels deep, so the default
     * instance has mod and mod's direct references ready.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QArmrRuleSummary armrRuleSummary = new QArmrRuleSummary("armrRuleSummary");

    /**
     * Exposes the paths declared on BaseEntity.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final EnumPath<ArmrActionType> actionType = createEnum("actionType", ArmrActionType.class);

    public final DateTimePath<ZonedDateTime> creationDate = createDateTime("creationDate", ZonedDateTime.class);

    public final BooleanPath deleted = createBoolean("deleted");

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final DateTimePath<ZonedDateTime> lastUpdated = createDateTime("lastUpdated", ZonedDateTime.class);

    public final QArmrMod mod;

    public final StringPath model = createString("model");

    public final StringPath name = createString("name");

    public final EnumPath<RulesWizardType> ruleType = createEnum("ruleType", RulesWizardType.class);

    public final EnumPath<ArmrSeverity> severity = createEnum("severity", ArmrSeverity.class);

    /**
     * Creates a root path named by the variable, such as the alias used in a query.
     */
    public QArmrRuleSummary(String variable) {
        this(ArmrRuleSummary.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Wraps an existing path, deriving its inits from that path's metadata and the class defaults.
     */
    public QArmrRuleSummary(Path<? extends ArmrRuleSummary> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QArmrRuleSummary(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QArmrRuleSummary(PathMetadata metadata, PathInits inits) {
        this(ArmrRuleSummary.class, metadata, inits);
    }

    public QArmrRuleSummary(Class<? extends ArmrRuleSummary> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // If the inits exclude mod, the field stays null, and navigating through it on that
        // instance fails.
        this.mod = inits.isInitialized("mod") ? new QArmrMod(forProperty("mod"), inits.get("mod")) : null;
    }
}
