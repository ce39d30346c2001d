/*
 * Jackson deserializer that parses a major.minor version string into an ArmrVersion. Its static
 * helper can also be called directly without a parser.
 */
package portal.core.serialization;

import armrlang.api.core.ArmrVersion;
import armrlang.java.ArmrPrimitives;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class ArmrVersionDeserializer extends StdDeserializer<ArmrVersion>
{
    public ArmrVersionDeserializer()
    {
        super(ArmrVersion.class);
    }

    @Override
    public ArmrVersion deserialize(JsonParser jsonParser,
                                   DeserializationContext deserializationContext) throws IOException
    {
        String versionStr = jsonParser.getValueAsString();
        return toArmrVersion(versionStr);
    }

    public static ArmrVersion toArmrVersion(String armrVersionStr)
    {
        // For example, "3.7" splits into ["3","7"] and gives major 3, minor 7. Parts after the
        // second are ignored. A string without a dot or with non-numeric parts throws.
        final String[] parts = armrVersionStr.split("\\.");
        return ArmrPrimitives.newArmrVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }
}
