/*
 * Builds the RestTemplate used to call the Tenable API. Relative request paths are resolved
 * against a configured base URL. Response bodies labelled application/octet-stream can still be
 * read as JSON into objects.
 */
package portal.core.config;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Configuration
public class TenableApiClientConfig {

	/**
	 * Startup fails if this property is absent, because the placeholder has no default.
	 */
	@Value("${portal.integration.tenable.api.base_url}")
	private String tenableApiBase;

	@Bean
	public RestTemplate tenableApiClient() {
		final var restTemplate = new RestTemplate();
		// Lets callers pass paths like "/scans" instead of full URLs.
		restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(tenableApiBase));
		// Add a message converter that treats APPLICATION_OCTET_STREAM as JSON
		restTemplate.getMessageConverters().add(octetStreamAsJsonConverter());
		return restTemplate;
	}

	/**
	 * Return a message converter that reads APPLICATION_OCTET_STREAM
	 * as JSON with the Jackson converter
	 */
	private HttpMessageConverter octetStreamAsJsonConverter() {
		final var converter = new MappingJackson2HttpMessageConverter();
		// Replaces the Jackson default list, so this converter reads JSON and octet-stream only.
		converter.setSupportedMediaTypes(Arrays.asList(
			MediaType.APPLICATION_JSON,
			MediaType.APPLICATION_OCTET_STREAM));
		return converter;
	}

}
