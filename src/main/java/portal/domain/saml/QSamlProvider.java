/*
 * Querydsl path type for the SamlProvider entity, used to build type-safe queries on its enabled,
 * id, metadata and name properties. The static samlProvider instance serves as the default root,
 * and _super exposes the properties declared on the base entity. The constructors bind the paths
 * to a variable name, to an existing path or to explicit path metadata.
 */
package portal.domain.saml;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import portal.domain.QBaseEntity;

/**
 * QSamlProvider is a Querydsl query type for SamlProvider
 */
public class QSamlProvider extends EntityPathBase<SamlProvider> {

    private static final long serialVersionUID = -278613481L;

    public static final QSamlProvider samlProvider = new QSamlProvider("samlProvider");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath metadata = createString("metadata");

    public final StringPath name = createString("name");

    public QSamlProvider(String variable) {
        super(SamlProvider.class, PathMetadataFactory.forVariable(variable));
    }

    public QSamlProvider(Path<? extends SamlProvider> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSamlProvider(PathMetadata metadata) {
        super(SamlProvider.class, metadata);
    }

}
