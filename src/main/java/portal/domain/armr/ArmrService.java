/*
 * Parses ARMR text with StringArmrAppReader, always working on just the first app it yields, and
 * either exposes metadata as plain Java maps or rebuilds the app with a changed rule list. Read
 * methods catch IOException, log the full text and return an empty map or Optional. Rewriting
 * methods let IOException propagate and build a fresh app through ArmrAppBuilder, carrying over
 * the app's metadata. No state is kept between calls.
 */
package portal.domain.armr;

import armrlang.api.ArmrBoolean;
import armrlang.api.ArmrFloat;
import armrlang.api.ArmrInteger;
import armrlang.api.ArmrList;
import armrlang.api.ArmrNamedValue;
import armrlang.api.ArmrObject;
import armrlang.api.core.ArmrAffectedProductVersion;
import armrlang.api.core.ArmrApp;
import armrlang.api.core.ArmrCvss;
import armrlang.api.core.ArmrMetadata;
import armrlang.api.core.ArmrObjectIterator;
import armrlang.api.core.ArmrRule;
import armrlang.api.core.ArmrRuleIterator;
import armrlang.api.core.ArmrVersion;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrAppBuilder;
import armrlang.java.parser.StringArmrAppReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ArmrService {

    private static final Logger LOG = LoggerFactory.getLogger(ArmrService.class);

    /**
     * Returns an empty immutable map when parsing fails, so callers cannot tell a parse error from
     * an app without metadata.
     */
    public Map<String, Object> getAppMetadata(final String armr) {
        try {
            final ArmrApp armrApp = new StringArmrAppReader(armr).readApps().iterator().next();
            return metadataToMap(armrApp.getMetadata());
        } catch (IOException ioException) {
            LOG.warn(String.format("Error parsing metadata from ARMR: %s", armr), ioException);
            return Collections.emptyMap();
        }
    }

    /**
     * Both a missing rule and a parse failure fall through to the shared empty-map return below.
     */
    public Map<String, Object> getRuleMetadata(final String armr, final String ruleName) {

        try {
            final ArmrApp armrApp = new StringArmrAppReader(armr).readApps().iterator().next();
            final Optional<ArmrRule> rule = findRuleByName(armrApp, ruleName);
            if (rule.isPresent()) {
                return metadataToMap(rule.get().getMetadata());
            } else {
                LOG.warn(String.format("Unable to find rule '%s' in supplied ARMR: %s", ruleName, armr));
            }
        } catch (IOException ioException) {
            LOG.warn(String.format("Error parsing metadata from ARMR: %s", armr), ioException);
        }
        return Collections.emptyMap();
    }

    /**
     * Parses and then delegates to the private overload; a parse failure becomes an empty
     * Optional.
     */
    public Optional<ArmrRule> findRuleByName(final String armr, final String ruleName) {
        try {
            return findRuleByName(new StringArmrAppReader(armr).readApps().iterator().next(), ruleName);
        } catch (IOException ioException) {
            LOG.warn(String.format("Error parsing metadata from ARMR: %s", armr), ioException);
            return Optional.empty();
        }
    }

    /**
     * The ARMR iterator's hasNext result is converted to a Java boolean each step. Names are
     * compared exactly and case-sensitively, and the first matching rule wins.
     */
    private Optional<ArmrRule> findRuleByName(final ArmrApp armrApp, final String ruleName) {
        final ArmrRuleIterator iterator = armrApp.getRuleIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            final ArmrRule armrRule = iterator.next();
            if (ruleName.equals(armrRule.getRuleName().toString())) {
                return Optional.of(armrRule);
            }
        }
        return Optional.empty();
    }

    /**
     * Turns each named metadata entry into a map key: a CVSS value becomes a nested map of score,
     * version and vector, affected product versions become a list of from/to string maps, a list
     * becomes a list of converted entries, anything else a converted primitive. A repeated key
     * keeps the last value.
     */
    private Map<String, Object> metadataToMap(final ArmrMetadata metadata) {
        final Map<String, Object> metadataMap = new HashMap<>();

        final ArmrObjectIterator iterator = metadata.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {

            // The cast requires every metadata entry to be a named value; any other object throws
            // ClassCastException.
            final ArmrNamedValue o = (ArmrNamedValue) iterator.next();
            final String key = o.getName().toString();
            final ArmrObject armrObject = o.getArmrObject();

            if (armrObject instanceof ArmrCvss) {
                final Map<String, Object> cvssMap = new HashMap<>();
                cvssMap.put("score", primitiveArmrObjectToJavaObject(((ArmrCvss) armrObject).getScore()));
                cvssMap.put("version", primitiveArmrObjectToJavaObject(((ArmrCvss) armrObject).getVersion()));
                cvssMap.put("vector", primitiveArmrObjectToJavaObject(((ArmrCvss) armrObject).getVector()));
                metadataMap.put(key, cvssMap);
            } else if (armrObject instanceof ArmrAffectedProductVersion) {
                final List<Object> affectedProductVersions = new ArrayList<>();
                final ArmrAffectedProductVersion.RangeIterator rangeIterator =
                        ((ArmrAffectedProductVersion) armrObject).getRangeIterator();
                while (ArmrPrimitives.toJavaBoolean(rangeIterator.hasNext())) {
                    final ArmrAffectedProductVersion.Range range = rangeIterator.next();
                    final Map<String, Object> rangeMap = new HashMap<>();
                    rangeMap.put("from", range.getFrom().toString());
                    rangeMap.put("to", range.getTo().toString());
                    affectedProductVersions.add(rangeMap);
                }
                metadataMap.put(key, affectedProductVersions);
            } else if (armrObject instanceof ArmrList) {
                final ArmrObjectIterator listIterator = ((ArmrList) armrObject).getObjectIterator();
                final List<Object> list = new ArrayList<>();
                while (ArmrPrimitives.toJavaBoolean(listIterator.hasNext())) {
                    // Entries go through the primitive conversion only, so a nested list or CVSS
                    // inside a list ends up as its string text.
                    final ArmrObject listEntry = listIterator.next();
                    list.add(primitiveArmrObjectToJavaObject(listEntry));
                }
                metadataMap.put(key, list);
            } else {
                metadataMap.put(key, primitiveArmrObjectToJavaObject(armrObject));
            }
        }
        return metadataMap;
    }


    /**
     * Integers become Integer, booleans Boolean, and floats are parsed from their text, so a float
     * printing as "7.5" becomes 7.5f; every other type falls back to its string form.
     */
    private Object primitiveArmrObjectToJavaObject(final ArmrObject armrObject) {
        if (armrObject instanceof ArmrInteger) {
            return ArmrPrimitives.toJavaInt((ArmrInteger) armrObject);
        } else if (armrObject instanceof ArmrBoolean) {
            return ArmrPrimitives.toJavaBoolean((ArmrBoolean) armrObject);
        } else if (armrObject instanceof ArmrFloat) {
            return Float.parseFloat(armrObject.toString());
        } else {
            return armrObject.toString();
        }
    }


    /**
     * Each rule whose name equals ruleNameToReplace is swapped for newRule in place, so order is
     * kept; if no name matches, newRule is not added and the rule list is unchanged. The app name
     * and metadata are kept, but the required version becomes the one passed in.
     */
    public ArmrApp replaceRule(final String armr, final ArmrRule newRule, final ArmrVersion version, final String ruleNameToReplace)
                throws IOException {

        final ArmrApp armrApp = new StringArmrAppReader(armr).readApps().iterator().next();
        final List<ArmrRule> oldRules = new ArrayList<>();

        final ArmrRuleIterator iterator = armrApp.getRuleIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            final ArmrRule parsedRule = iterator.next();
            if (!ruleNameToReplace.equals(parsedRule.getRuleName().toString())) {
                oldRules.add(parsedRule);
            } else {
                oldRules.add(newRule);
            }
        }

        final ArmrApp newArmrApp = new ArmrAppBuilder()
                .addAppName(armrApp.getAppName())
                .addRequiredLanguageVersion(version)
                .addRules(oldRules.toArray(new ArmrRule[0]))
                .addMetadata(armrApp.getMetadata())
                .createArmrObject();

        // Validate the armr by creating a Reader from it
        final StringArmrAppReader reader = new StringArmrAppReader(newArmrApp.toString());
        // Re-reading the rendered text makes a result the parser rejects fail here with
        // IOException; the parsed apps are discarded.
        reader.readApps();

        return newArmrApp;
    }

    /**
     * Drops every rule with the given name and keeps the original required language version; an
     * unmatched name returns the same rules.
     */
    public ArmrApp deleteRule(final String armr, final String ruleName) throws IOException {

        final ArmrApp armrApp = new StringArmrAppReader(armr).readApps().iterator().next();
        final List<ArmrRule> oldRules = new ArrayList<>();

        final ArmrRuleIterator iterator = armrApp.getRuleIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            final ArmrRule parsedRule = iterator.next();
            if (!ruleName.equals(parsedRule.getRuleName().toString())) {
                oldRules.add(parsedRule);
            }
        }

        return new ArmrAppBuilder()
                .addAppName(armrApp.getAppName())
                .addRequiredLanguageVersion(armrApp.getRequiredVersion())
                .addRules(oldRules.toArray(new ArmrRule[0]))
                .addMetadata(armrApp.getMetadata())
                .createArmrObject();
    }

    /**
     * Keeps every rule and the metadata in order, replacing only the app name and required
     * version.
     */
    public ArmrApp updateApp(final String armr, final String appName, final ArmrVersion armrVersion) throws IOException {
        final ArmrApp armrApp = new StringArmrAppReader(armr).readApps().iterator().next();
        final List<ArmrRule> rules = new ArrayList<>();

        final ArmrRuleIterator iterator = armrApp.getRuleIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            final ArmrRule parsedRule = iterator.next();
            rules.add(parsedRule);
        }

        return new ArmrAppBuilder()
                .addAppName(ArmrPrimitives.newArmrString(appName))
                .addRequiredLanguageVersion(armrVersion)
                .addRules(rules.toArray(new ArmrRule[0]))
                .addMetadata(armrApp.getMetadata())
                .createArmrObject();
    }

    /**
     * The new rule is added last without checking its name against existing rules, and the rebuilt
     * app is re-parsed as in replaceRule.
     */
    public ArmrApp appendRuleToApp(final String armr, final ArmrRule newRule, final ArmrVersion armrVersion) throws IOException {
        final ArmrApp armrApp = new StringArmrAppReader(armr).readApps().iterator().next();
        final List<ArmrRule> existingRules = new ArrayList<>();

        final ArmrRuleIterator iterator = armrApp.getRuleIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            final ArmrRule parsedRule = iterator.next();
            existingRules.add(parsedRule);
        }

        existingRules.add(newRule);

        final ArmrApp newArmrApp = new ArmrAppBuilder()
                .addAppName(armrApp.getAppName())
                .addRequiredLanguageVersion(armrVersion)
                .addRules(existingRules.toArray(new ArmrRule[0]))
                .addMetadata(armrApp.getMetadata())
                .createArmrObject();

        // Validate the armr by creating a Reader from it
        final StringArmrAppReader reader = new StringArmrAppReader(newArmrApp.toString());
        reader.readApps();

        return newArmrApp;
    }

}
