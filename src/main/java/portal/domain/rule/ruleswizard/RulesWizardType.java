/*
 * Lists the wizard types, each tied to its request class, the Armr rule type it covers and a
 * display sort order. createRequestFromArmrRule classifies a parsed rule with
 * getRulesWizardTypeByArmrRule, instantiates the matching request class by reflection through its
 * no-argument constructor and lets the base class populate it. Several wizard types share one Armr
 * rule type, so classification inspects the rule's contents for filesystem, HTTP, socket and
 * marshal rules. For every other rule type, the first entry in declaration order with that rule
 * type is returned.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.constants.ArmrSocketConstants;
import armrlang.api.core.ArmrRule;
import armrlang.api.core.ArmrRuleType;
import armrlang.api.filesystem.ArmrFileSystem;
import armrlang.api.http.ArmrHttp;
import armrlang.api.marshal.ArmrMarshal;
import armrlang.api.socket.ArmrSocket;
import armrlang.java.ArmrPrimitives;

public enum RulesWizardType {
    /**
     * The third argument is a sort order that is independent of declaration position. The twenty
     * values use each number from 1 to 20 once; for example, XSS is declared second to last but
     * sorts second.
     */
    CSRF(CsrfRulesWizardRequest.class, ArmrRuleType.HTTP, 1),
    DESERIALIZATION(DeserializationRulesWizardRequest.class, ArmrRuleType.MARSHAL, 3),
    DNS(DnsRulesWizardRequest.class, ArmrRuleType.DNS, 4),
    FILE(FileRulesWizardRequest.class, ArmrRuleType.FILESYSTEM, 5),
    HEADER_INJECTION(HeaderInjectionRulesWizardRequest.class, ArmrRuleType.HTTP, 6),
    INPUT_VALIDATION(InputValidationRulesWizardRequest.class, ArmrRuleType.HTTP, 8),
    LIBRARY(LibraryRulesWizardRequest.class, ArmrRuleType.LIBRARY, 9),
    OPEN_REDIRECT(OpenRedirectRulesWizardRequest.class, ArmrRuleType.HTTP, 10),
    PATCH(PatchRulesWizardRequest.class, ArmrRuleType.PATCH, 11),
    PATH_TRAVERSAL(PathTraversalRulesWizardRequest.class, ArmrRuleType.FILESYSTEM, 12),
    PROCESS(ProcessRulesWizardRequest.class, ArmrRuleType.PROCESS, 13),
    SANITIZATION(SanitizationRulesWizardRequest.class, ArmrRuleType.SANITIZATION, 14),
    SESSION_FIXATION(SessionFixationRulesWizardRequest.class, ArmrRuleType.HTTP, 15),
    SET_HEADER(SetHeaderRulesWizardRequest.class, ArmrRuleType.HTTP, 7),
    SOCKET_ACCEPT(SocketAcceptRulesWizardRequest.class, ArmrRuleType.SOCKET, 16),
    SOCKET_BIND(SocketBindRulesWizardRequest.class, ArmrRuleType.SOCKET, 17),
    SOCKET_CONNECT(SocketConnectRulesWizardRequest.class, ArmrRuleType.SOCKET, 18),
    SQL(SqlRulesWizardRequest.class, ArmrRuleType.SQL, 19),
    XSS(XssRulesWizardRequest.class, ArmrRuleType.HTTP, 2),
    XXE(XxeRulesWizardRequest.class, ArmrRuleType.MARSHAL, 20);

    /**
     * Each class must have a public no-argument constructor, because createRequestFromArmrRule
     * instantiates it through getConstructor().newInstance().
     */
    private final Class<? extends BaseRulesWizardRequest> requestClass;
    private final ArmrRuleType armrRuleType;
    private final int sortOrder;

    RulesWizardType(final Class<? extends BaseRulesWizardRequest> requestClass,
                    final ArmrRuleType ruleType,
                    final int sortOrder) {
        this.requestClass = requestClass;
        this.armrRuleType = ruleType;
        this.sortOrder = sortOrder;
    }

    /**
     * Reflection failures and the IllegalArgumentException thrown for an unmatched rule type
     * propagate to the caller through the declared Exception.
     */
    public static BaseRulesWizardRequest createRequestFromArmrRule(final ArmrRule rule) throws Exception {
        final RulesWizardType ruleType = RulesWizardType.getRulesWizardTypeByArmrRule(rule);
        final BaseRulesWizardRequest request = ruleType.requestClass.getConstructor().newInstance();
        request.populateBaseFromArmrRule(rule);
        return request;
    }

    public static RulesWizardType getRulesWizardTypeByArmrRule(final ArmrRule rule) {
        // Iterates in declaration order. For a shared rule type, the first matching entry only
        // triggers the content checks below, and those checks return a type regardless of which
        // entry matched.
        for (final RulesWizardType type : RulesWizardType.values()) {
            if (rule.getRuleType() == type.armrRuleType) {
                // some rule types map to more than one wizard type, so look at the rule's contents
                if (type.armrRuleType == ArmrRuleType.FILESYSTEM) {
                    final ArmrFileSystem fileSystemRule = (ArmrFileSystem) rule;

                    // Either traversal flag makes the rule PATH_TRAVERSAL; a filesystem rule with
                    // both flags false is FILE.
                    if ((ArmrPrimitives.toJavaBoolean(fileSystemRule.onPathTraversalAbsolute())) ||
                        (ArmrPrimitives.toJavaBoolean(fileSystemRule.onPathTraversalRelative()))) {
                        return PATH_TRAVERSAL;
                    }
                    return FILE;

                } else if (type.armrRuleType == ArmrRuleType.HTTP) {
                    final ArmrHttp httpRule = (ArmrHttp) rule;

                    // The order of these checks sets the priority: a rule with both an open
                    // redirect and an XSS configuration is classified as OPEN_REDIRECT.
                    // isAuthenticate is null-checked before it is unwrapped, and an HTTP rule that
                    // matches none of the checks falls through to SET_HEADER.
                    if (httpRule.getOpenRedirectConfiguration() != null) {
                        return OPEN_REDIRECT;
                    } else if (httpRule.getXssConfiguration() != null) {
                        return XSS;
                    } else if ((httpRule.isAuthenticate() != null) && (ArmrPrimitives.toJavaBoolean(httpRule.isAuthenticate()))) {
                        return SESSION_FIXATION;
                    } else if (httpRule.getCsrfConfiguration() != null) {
                        return CSRF;
                    } else if (httpRule.getInputValidation() != null) {
                        return INPUT_VALIDATION;
                    } else if (httpRule.getInjectionType() != null) {
                        return HEADER_INJECTION;
                    } else {
                        return RulesWizardType.SET_HEADER;
                    }

                } else if (type.armrRuleType == ArmrRuleType.SOCKET) {
                    final ArmrSocket socketRule = (ArmrSocket) rule;

                    // The constant is the receiver of equals, so a null operation name compares
                    // false instead of throwing. Any operation other than bind or connect is
                    // treated as SOCKET_ACCEPT.
                    if ((ArmrSocketConstants.BIND_KEY.equals(socketRule.getSocketOperation().getOperationName()))) {
                        return SOCKET_BIND;
                    } else if ((ArmrSocketConstants.CONNECT_KEY.equals(socketRule.getSocketOperation().getOperationName()))) {
                        return SOCKET_CONNECT;
                    }
                    return SOCKET_ACCEPT;
                } else if (type.armrRuleType == ArmrRuleType.MARSHAL) {
                    final ArmrMarshal marshallRule = (ArmrMarshal) rule;

                    // An external XML entity configuration means XXE; otherwise, the marshal rule
                    // is DESERIALIZATION.
                    if (marshallRule.getExternalXmlEntityConfig() != null) {
                        return XXE;
                    }
                    return DESERIALIZATION;
                }

                // Rule types with exactly one wizard entry (DNS, LIBRARY, PATCH, PROCESS,
                // SANITIZATION and SQL) return that entry directly.
                return type;
            }
        }

        // This point is reached only when no entry has the rule's type. The format places the
        // rule's toString text between literal braces inside quotes.
        throw new IllegalArgumentException(String.format("Unable to create a Rules Wizard request from rule: '{%s}'", rule));
    }

    public Class<? extends BaseRulesWizardRequest> getRequestClass() {
        return this.requestClass;
    }

    /**
     * This value is independent of ordinal(), so code that sorts in wizard display order should
     * sort by it.
     */
    public int getSortOrder() {
        return this.sortOrder;
    }
}
