package portal.core.convert;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

/**
 * Splits a comma separated request parameter into a list without trimming its values,
 * for the setters annotated with {@link ApplyNonTrimmingStringToCollectionConverter}.
 */
public class NonTrimmingStringToCollectionConverter implements ConditionalGenericConverter {

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Set.of(new ConvertiblePair(String.class, Collection.class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        // Targets without the annotation keep Spring's default converter, which trims each
        // element.
        return targetType.hasAnnotation(ApplyNonTrimmingStringToCollectionConverter.class);
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        // Spaces are kept and trailing empties are dropped: "a, ,b," gives [a, " ", b] and ""
        // gives [""]. The list is fixed-size.
        return source == null ? null : Arrays.asList(((String) source).split(","));
    }
}
