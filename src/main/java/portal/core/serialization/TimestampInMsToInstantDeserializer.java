/*
 * Jackson converter that turns epoch milliseconds into an Instant. For example, 1500 becomes 1.5
 * seconds after 1970-01-01T00:00:00Z.
 */
package portal.core.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.Instant;

public class TimestampInMsToInstantDeserializer extends StdConverter<Long, Instant>
{
    @Override
    public Instant convert(final Long value) 
    {
        return Instant.ofEpochMilli(value);
    }
}
