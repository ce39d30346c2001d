/*
 * Jackson deserializer that maps a JSON string to one of a fixed set of ArmrPatternMatcher
 * constants by comparing the lower-cased input with each constant's name. Unknown text is logged
 * as a warning and yields null instead of an exception.
 */
package portal.core.serialization;

import armrlang.api.http.matchers.ArmrPatternMatcher;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArmrPatternMatcherDeserializer extends StdDeserializer<ArmrPatternMatcher>
{
    private static final Logger LOG = LoggerFactory.getLogger(ArmrPatternMatcherDeserializer.class);

    /**
     * These are the only matchers that can be read back. Any matcher not listed here never
     * deserializes, even when its exact name is sent.
     */
    private static final ArmrPatternMatcher[] VALUES = {
            ArmrPatternMatcher.ALPHANUMERIC,
            ArmrPatternMatcher.INTEGER,
            ArmrPatternMatcher.INTEGER_POSITIVE,
            ArmrPatternMatcher.INTEGER_UNSIGNED,
            ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED,
            ArmrPatternMatcher.HTML_TEXT,
            ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES,
            ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES,
            ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES,
            ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES,
    };

    public ArmrPatternMatcherDeserializer()
    {
        super(ArmrPatternMatcher.class);
    }

    @Override
    public ArmrPatternMatcher deserialize(JsonParser jsonParser,
                                          DeserializationContext deserializationContext) throws IOException
    {
        String input = jsonParser.getValueAsString().toLowerCase();

        for (ArmrPatternMatcher matcher : VALUES)
        {
            // The comparison is exact and case-sensitive against the already lower-cased input. A
            // constant can therefore match only if its name text is itself all lower case.
            if (matcher.getName().toString().equals(input))
            {
                return matcher;
            }
        }

        LOG.warn(String.format("Unable to deserialize ARMR pattern matcher: %s", input));
        return null;
    }
}
