/*
 * Backfills the rule type on stored rule summaries by parsing each mod's content and classifying
 * the matching parsed rules. For every mod it reads the first app from the content and loads the
 * mod's non-deleted rule summaries. For each parsed rule it sets the type on the first summary
 * whose name matches and whose type is still null. The whole run is transactional, and changes are
 * made on the loaded summaries without an explicit save call.
 */
package portal.core.migration;

import armrlang.api.core.ArmrApp;
import armrlang.api.core.ArmrRule;
import armrlang.api.core.ArmrRuleIterator;
import armrlang.java.ArmrPrimitives;
import armrlang.java.parser.StringArmrAppReader;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import portal.domain.mod.ArmrMod;
import portal.domain.mod.ArmrModRepository;
import portal.domain.rule.ArmrRuleRepository;
import portal.domain.rule.ArmrRuleSummary;
import portal.domain.rule.ruleswizard.RulesWizardType;

@Component
@Transactional
class ArmrRuleTypeMigration implements Migration {

	private static final Logger LOG = LoggerFactory.getLogger(ArmrRuleTypeMigration.class);
	
	@Autowired
	private ArmrModRepository armrModRepository;
	
	@Autowired
	private ArmrRuleRepository armrRuleRepository;

	@Override
	public void migrate() {

		LOG.info("Running " + getName());
		
		List<ArmrMod> mods = armrModRepository.findAll();
		for (ArmrMod mod : mods) {
			
			LOG.debug("Updating Mod " + mod.getId());
			try {
				// Only the first app read from the mod's content is used.
				ArmrApp armrApp = new StringArmrAppReader(mod.getContent()).readApps().iterator().next();
				
				List<ArmrRuleSummary> rules = armrRuleRepository.findAllByModIdAndDeletedFalse(mod.getId());
				
				ArmrRuleIterator iterator = armrApp.getRuleIterator();
				// hasNext returns a language-level boolean, so it is converted to a Java boolean
				// for the loop test.
				while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
					
					ArmrRule parsedRule = iterator.next();
					
					for (ArmrRuleSummary armrRuleSummary : rules) {
						
						// The null check runs first, so summaries that already have a type are
						// left alone on a rerun; the name is compared with the parsed rule name's
						// string form.
						if (armrRuleSummary.getRuleType() == null && armrRuleSummary.getName().equals(parsedRule.getRuleName().toString())) {
							
							RulesWizardType ruleType = RulesWizardType.getRulesWizardTypeByArmrRule(parsedRule);
							LOG.debug(" - setting ruleType to '" + ruleType + "' for ARMR rule '" + parsedRule.getRuleName().toString() + "'");

							armrRuleSummary.setRuleType(ruleType);
							// Stops at the first match, so if several untyped summaries share a
							// name, each parsed rule updates only the first of them.
							break;
						}
					}
				}
			} catch (Exception ex) {
				// A failure on one mod is logged and the loop continues with the next mod.
				LOG.warn("Error updating Mod " + mod.getId(), ex);
			}
		}
		
		LOG.info("done");
	}
	
	@Override
	public String getName() {
		return "ArmrRuleTypeMigration";
	}
}
