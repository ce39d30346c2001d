/*
 * Jackson deserializer that reads a JSON string as an ArmrInput by lower-casing it, making it an
 * ARMR constant and resolving it through ArmrInput.valueOf.
 */
package portal.core.serialization;

import armrlang.api.core.ArmrInput;
import armrlang.java.ArmrPrimitives;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class ArmrInputDeserializer extends StdDeserializer<ArmrInput>
{
    public ArmrInputDeserializer()
    {
        super(ArmrInput.class);
    }

    @Override
    public ArmrInput deserialize(JsonParser jsonParser,
                                 DeserializationContext deserializationContext) throws IOException
    {
        // Because the text is lower-cased first, differences in letter case in the JSON do not
        // change which input is resolved.
        return ArmrInput.valueOf(
                ArmrPrimitives.newArmrConstant(jsonParser.getValueAsString().toLowerCase())
        );
    }
}
