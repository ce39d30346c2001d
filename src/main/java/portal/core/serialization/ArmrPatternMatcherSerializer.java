/*
 * Jackson serializer that writes an ArmrPatternMatcher as a JSON string of its name. This is the
 * same text the pattern matcher deserializer compares against when reading it back.
 */
package portal.core.serialization;

import armrlang.api.http.matchers.ArmrPatternMatcher;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ArmrPatternMatcherSerializer extends StdSerializer<ArmrPatternMatcher>
{
    public ArmrPatternMatcherSerializer()
    {
        super(ArmrPatternMatcher.class);
    }

    @Override
    public void serialize(ArmrPatternMatcher armrPatternMatcher,
                          JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException
    {
        // Every matcher is written this way, including ones that are absent from the
        // deserializer's fixed list.
        jsonGenerator.writeString(armrPatternMatcher.getName().toString());
    }
}
