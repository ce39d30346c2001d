/*
 * Turns a set-header form into a response-side HTTP rule and back. buildRule puts the URI paths on
 * the rule and the headers into the action's target config map, where createHeaders writes each
 * map entry as a named value with a constant name and a string value. populateFromArmrRule reads
 * the paths and uses armrConfigMapToMap to turn that list back into a map.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrList;
import armrlang.api.ArmrNamedValue;
import armrlang.api.ArmrObject;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrActionAttribute;
import armrlang.api.core.ArmrActionTarget;
import armrlang.api.core.ArmrActionWithAttribute;
import armrlang.api.core.ArmrObjectIterator;
import armrlang.api.http.ArmrHttp;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrHttpBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static armrlang.java.ArmrPrimitives.newArmrConstant;
import static armrlang.java.ArmrPrimitives.newArmrNamedValue;
import static armrlang.java.ArmrPrimitives.newArmrString;
import static armrlang.java.ArmrPrimitives.toJavaBoolean;
import static armrlang.java.ArmrPrimitives.toJavaInt;

public class SetHeaderRulesWizardRequest extends BaseRulesWizardRequest<ArmrHttp> {

    private List<String> paths;
    /**
     * Header name to header value; null or empty gives the action an empty config list.
     */
    private Map<String, String> headers;

    public SetHeaderRulesWizardRequest() {
        super(RulesWizardType.SET_HEADER);
    }

    @Override
    public ArmrHttp buildRule(String modName) {
        // RESPONSE I/O type with no data inputs; the headers travel inside the action, not in the
        // rule body.
        return new ArmrHttpBuilder(this.getVersion())
                .addRuleName(newArmrString(getName()))
                .addAction(createArmrAction())
                .addHttpIOType(ArmrHttpIOType.RESPONSE)
                .addDataInputs(ArmrList.EMPTY)
                .addUriPaths(listOfStringsToArmrListOfArmrStrings(this.paths))
                .createArmrRule(newArmrString(modName));
    }

    private ArmrAction createArmrAction() {
        return createDefaultArmrActionBuilder()
                .addActionTarget(ArmrActionTarget.HTTP_RESPONSE)
                .addActionAttribute(ArmrActionAttribute.SET_HEADER)
                .addTargetConfigMap(createHeaders())
                .createArmrObject();
    }

    private ArmrList createHeaders() {
        if (this.headers == null || this.headers.isEmpty()) {
            return ArmrList.EMPTY;
        }
        final List<ArmrNamedValue> armrHeaders = new ArrayList<>(this.headers.size());
        // Entries follow the map's iteration order; for example {"X-Frame-Options": "DENY"} yields
        // one named value with constant name X-Frame-Options and string value DENY.
        for (Map.Entry<String, String> header : this.headers.entrySet()) {
            armrHeaders.add(newArmrNamedValue(newArmrConstant(header.getKey()), newArmrString(header.getValue())));
        }
        return ArmrPrimitives.newArmrList(armrHeaders.toArray(new ArmrObject[0]));
    }

    @Override
    protected void populateFromArmrRule(ArmrHttp rule) {
        this.paths = armrListToListOfStrings(rule.getUriValues());
        // Requires the rule's action to be an ArmrActionWithAttribute; any other action type
        // throws ClassCastException here.
        this.headers = armrConfigMapToMap(((ArmrActionWithAttribute) rule.getAction()).getConfigMap());
    }

    private Map<String, String> armrConfigMapToMap(ArmrList configMap) {
        if (configMap == null || toJavaBoolean(configMap.isEmpty())) {
            // Immutable, so adding headers to the map of a loaded rule that had none throws
            // UnsupportedOperationException.
            return Collections.emptyMap();
        }
        final Map<String, String> armrHeaders = new HashMap<>(toJavaInt(configMap.size()));
        final ArmrObjectIterator iterator = configMap.getObjectIterator();
        while (toJavaBoolean(iterator.hasNext())) {
            // Every element must be an ArmrNamedValue, or the cast throws.
            final ArmrNamedValue armrNamedValue = (ArmrNamedValue) iterator.next();
            // Names and values come from toString; a repeated name keeps its last value, and the
            // HashMap does not keep the list's order.
            armrHeaders.put(armrNamedValue.getName().toString(), armrNamedValue.getArmrObject().toString());
        }
        return armrHeaders;
    }

    public List<String> getPaths() {
        return this.paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
