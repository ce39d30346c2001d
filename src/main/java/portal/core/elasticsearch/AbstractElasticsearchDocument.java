package portal.core.elasticsearch;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the documents read from Elasticsearch: the fields annotated with {@link Order}
 * give the document's field names by position.
 */
public abstract class AbstractElasticsearchDocument {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Order {
        int value();
    }

    /**
     * This uses only fields declared on documentClass itself, not inherited ones. Equal Order
     * values keep getDeclaredFields order, which the JVM leaves unspecified.
     */
    public static List<Field> getFieldsNameSorted(Class<?> documentClass) {
        return Arrays.stream(documentClass.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Order.class))
                .sorted(Comparator.comparingInt(field -> field.getAnnotation(Order.class).value()))
                .toList();
    }
}
