/*
 * Response body holding a single count, serialized from its count component.
 */
package portal.domain;

public record CountResponse(long count) {
}
