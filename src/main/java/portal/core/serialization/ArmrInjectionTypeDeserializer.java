/*
 * Jackson deserializer that turns a JSON string into an ArmrHttpInjectionType by lower-casing the
 * text, wrapping it as an ARMR constant and resolving it through valueOf.
 */
package portal.core.serialization;

import armrlang.api.http.ArmrHttpInjectionType;
import armrlang.java.ArmrPrimitives;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class ArmrInjectionTypeDeserializer extends StdDeserializer<ArmrHttpInjectionType>
{
    public ArmrInjectionTypeDeserializer()
    {
        super(ArmrHttpInjectionType.class);
    }

    @Override
    public ArmrHttpInjectionType deserialize(JsonParser jsonParser,
                                             DeserializationContext deserializationContext) throws IOException
    {
        // Lower-casing comes first, so input that differs only in letter case resolves to the same
        // injection type.
        return ArmrHttpInjectionType.valueOf(
                ArmrPrimitives.newArmrConstant(jsonParser.getValueAsString().toLowerCase())
        );
    }
}
