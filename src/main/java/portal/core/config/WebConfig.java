/*
 * Registers two MVC converters for turning request strings into typed values. One maps text to a
 * RulesWizardType; the other splits a string into a collection without trimming elements.
 */
package portal.core.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import portal.core.convert.NonTrimmingStringToCollectionConverter;
import portal.domain.rule.ruleswizard.RulesWizardType;

@Configuration
public class WebConfig implements WebMvcConfigurer {

	@Override
	public void addFormatters(FormatterRegistry registry) {
		// Lets controllers take a RulesWizardType parameter in any letter case.
		registry.addConverter(new StringToRulesWizardTypeConverter());
		registry.addConverter(new NonTrimmingStringToCollectionConverter());
	}

	private static class StringToRulesWizardTypeConverter implements Converter<String, RulesWizardType> {
		@Override
		public RulesWizardType convert(String source) {
			// A value like "foo" becomes "FOO" before lookup. A name with no matching constant
			// throws IllegalArgumentException, and Spring reports it as a conversion failure.
			return RulesWizardType.valueOf(source.toUpperCase());
		}
	}

}
