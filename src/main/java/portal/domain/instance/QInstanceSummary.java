/*
 * Querydsl constructor projection that turns each selected id and timestamp pair into an
 * InstanceSummary through its two-argument constructor.
 */
package portal.domain.instance;

import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Expression;

public class QInstanceSummary extends ConstructorExpression<InstanceSummary> {

    private static final long serialVersionUID = 1729241664L;

    public QInstanceSummary(Expression<Integer> instanceId, Expression<Long> latestDiscoveryTimestamp) {
        super(InstanceSummary.class, new Class<?>[]{int.class, long.class}, instanceId, latestDiscoveryTimestamp);
    }

}
