/*
 * Access key request body whose only input is the optional team id it inherits.
 */
package portal.domain.accesskey;

import portal.domain.TeamAssignmentRequest;

public class AccessKeyRequest extends TeamAssignmentRequest {
}
