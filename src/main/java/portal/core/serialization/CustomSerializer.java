/*
 * Serializes objects into a JSON array in which each object is wrapped in a one-entry map keyed by
 * its simple class name, written through a Jackson view class. A new ObjectMapper is built and
 * configured on every call. The public methods return an empty string instead of throwing when
 * serialization fails, and the overload without a view uses Views.Restricted.
 */
package portal.core.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.hibernate6.Hibernate6Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import portal.domain.Views;

public class CustomSerializer 
{
    final static Logger LOG = LoggerFactory.getLogger(CustomSerializer.class);

    private static String toJsonString(final Class clazz, final Object... objects) throws JsonProcessingException
    {
        ObjectMapper mapper = new ObjectMapper();
        // Objects with no serializable properties are written as {} instead of raising an error.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        Hibernate6Module hibernate6Module = new Hibernate6Module();
        // With this feature off, fields marked @Transient are not excluded on account of that
        // annotation.
        hibernate6Module.disable(Hibernate6Module.Feature.USE_TRANSIENT_ANNOTATION);
        mapper.registerModule(hibernate6Module);

        mapper.registerModule(new JavaTimeModule());

        List<Map<String, Object>> jsonList = new ArrayList<>(objects.length);
        for (Object object: objects)
        {
            HashMap<String, Object> jsonMap = new HashMap<>(1);
            // For example, a Foo and a Bar produce [{"Foo":{...}},{"Bar":{...}}], so consumers can
            // tell the element types apart.
            jsonMap.put(object.getClass().getSimpleName(), object);
            jsonList.add(jsonMap);
        }

        return mapper.writerWithView(clazz).writeValueAsString(jsonList);
    }

    public static String toJsonStringOrDefault(final Class clazz, final Object... objects)
    {
        try 
        {
            return toJsonString(clazz, objects);
        }
        catch(JsonProcessingException e) 
        {
            LOG.warn("Could not marshall objects '{}' : '{}'", objects, e.getMessage());
            return "";
        }
    }

    public static String toJsonStringOrDefault(final Object... objects)
    {
        return toJsonStringOrDefault(Views.Restricted.class, objects);
    }
}
