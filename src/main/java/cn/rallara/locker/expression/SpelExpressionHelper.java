package cn.rallara.locker.expression;

import java.lang.reflect.Method;

import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Evaluates a lock id expression over a method call. The root object is this helper, and the
 * arguments are variables: #p0, #a0 or the parameter's name.
 */
public class SpelExpressionHelper {

    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final ParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    private final Object target;
    private final Method method;
    private final Object[] args;

    private SpelExpressionHelper(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public static SpelExpressionHelper of(Object target, Method method, Object[] args) {
        return new SpelExpressionHelper(target, method, args);
    }

    /**
     * The target's class name and the method's name, so all calls of one method share one lock.
     */
    public String getStaticName() {
        return target.getClass().getName() + "." + method.getName();
    }

    public String process(String expression) {
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(this, method, args, PARAMETER_NAME_DISCOVERER);
        return PARSER.parseExpression(expression).getValue(context, String.class);
    }
}
