/*
 * Jackson serializer that writes an ArmrInput as a plain JSON string holding its name's text,
 * which is the form the ArmrInput deserializer resolves after lower-casing.
 */
package portal.core.serialization;

import armrlang.api.core.ArmrInput;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ArmrInputSerializer extends StdSerializer<ArmrInput>
{
    public ArmrInputSerializer()
    {
        super(ArmrInput.class);
    }

    @Override
    public void serialize(ArmrInput armrInput,
                          JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException
    {
        jsonGenerator.writeString(armrInput.getName().toString());
    }
}
