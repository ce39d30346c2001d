package portal.core.config;

import armrlang.api.core.ArmrInput;
import armrlang.api.core.ArmrVersion;
import armrlang.api.http.ArmrHttpInjectionType;
import armrlang.api.http.matchers.ArmrPatternMatcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

import portal.core.serialization.ArmrInjectionTypeDeserializer;
import portal.core.serialization.ArmrInputDeserializer;
import portal.core.serialization.ArmrInputSerializer;
import portal.core.serialization.ArmrPatternMatcherDeserializer;
import portal.core.serialization.ArmrPatternMatcherSerializer;
import portal.core.serialization.ArmrVersionDeserializer;

/**
 * Declares no beans; it exists only for the constructor's side effect on the mapper.
 */
@Configuration
public class SerializationConfig {
    /**
     * Load in deserializers. Create a SimpleModule, and add a Deserializer for any
     * class that contains abstract methods that would need those
     * (e.g. deserializing something as ArmrCondition, could be any subclass).
     */
    @Autowired
    public SerializationConfig(ObjectMapper objectMapper) {
        // Deserializers for library types
        final var module = new SimpleModule();
        // ArmrInput
        module.addDeserializer(ArmrHttpInjectionType.class, new ArmrInjectionTypeDeserializer());
        // ArmrInput and ArmrPatternMatcher have both a deserializer and a serializer, which must
        // agree on format; ArmrHttpInjectionType and ArmrVersion are only read through this
        // module.
        module.addDeserializer(ArmrInput.class, new ArmrInputDeserializer());
        // ArmrPatternMatcher
        module.addDeserializer(ArmrPatternMatcher.class, new ArmrPatternMatcherDeserializer());
        // ArmrVersion
        module.addDeserializer(ArmrVersion.class, new ArmrVersionDeserializer());

        // Serializers for library types
        // ArmrInput
        module.addSerializer(ArmrInput.class, new ArmrInputSerializer());
        // ArmrPatternMatcher
        module.addSerializer(ArmrPatternMatcher.class, new ArmrPatternMatcherSerializer());

        // Registers on the shared ObjectMapper bean, so every component using that mapper reads
        // and writes these types this way.
        objectMapper.registerModule(module);
    }
}
