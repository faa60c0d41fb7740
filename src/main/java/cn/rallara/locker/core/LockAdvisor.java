/*
 * Spring AOP advisor that wraps a lock around any method carrying @Locker, or any method of a
 * class carrying it. The interceptor resolves the annotation and evaluates its SpEL expression
 * against the target, method and arguments to get the lock id. It then takes the Lock for the
 * annotation's type from LockFactory and tries to acquire it with the annotation's wait and lease
 * times in milliseconds. On success the method runs and the lock is released afterwards. On
 * failure the call returns null or throws ConcurrentAccessException, as isIgnoreConcurrentAccess
 * decides.
 */
package cn.rallara.locker.core;

import cn.rallara.locker.exceptions.ConcurrentAccessException;
import cn.rallara.locker.expression.SpelExpressionHelper;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

public class LockAdvisor extends AbstractPointcutAdvisor {

    static final Logger log = LoggerFactory.getLogger(LockAdvisor.class);
    private final Pointcut pointcut;

    /**
     * Field-injected after construction; the interceptor reads it on every call, so it must be set
     * before any advised method runs.
     */
    @Autowired
    private LockFactory lockFactory;

    private final MethodInterceptor methodInterceptor = new MethodInterceptor() {
        @Override
        public Object invoke(MethodInvocation methodInvocation) throws Throwable {
            Locker locker = findLocker(methodInvocation);
            String lockId = getLockId(methodInvocation, locker);

            String targetName = methodInvocation.getThis().getClass().getName();
            String methodName = methodInvocation.getMethod().getName();

            Lock lock = lockFactory.getLock(locker.type());
            // With the annotation defaults this waits up to 2000 ms and asks for a 10000 ms lease.
            if (lock.acquireLock(lockId, locker.timeToTry(), locker.leaseTime(), TimeUnit.MILLISECONDS)) {
                try {
                    if (log.isInfoEnabled()) {
                        log.info("Lock '{}' for {}.{} success", lockId, targetName, methodName);
                    }
                    return methodInvocation.proceed();
                } finally {
                    // Releasing in finally frees the lock even when the advised method throws;
                    // that exception still propagates to the caller.
                    lock.releaseLock(lockId);
                    if (log.isInfoEnabled()) {
                        log.info("Release lock '{}' for {}.{}", lockId, targetName, methodName);
                    }
                }
            } else {
                if (locker.isIgnoreConcurrentAccess()) {
                    log.info("Ignore concurrent access for {}.{}", targetName, methodName);
                    // The method body is skipped entirely and the caller receives null.
                    return null;
                }
                throw new ConcurrentAccessException("Illegal concurrent access");
            }


        }

        // The lookup order is the invoked method first, then the most specific implementation on
        // the target class, then the target class itself. A method-level annotation therefore
        // overrides a class-level one.
        private Locker findLocker(MethodInvocation methodInvocation) {
            Method method = methodInvocation.getMethod();
            Locker locker = method.getAnnotation(Locker.class);
            if (locker == null) {
                method = AopUtils.getMostSpecificMethod(method, methodInvocation.getThis().getClass());
                locker = method.getAnnotation(Locker.class);
                if (locker == null) {
                    // 方法上没有注解时，使用类上的注解
                    locker = methodInvocation.getThis().getClass().getAnnotation(Locker.class);
                }
                return locker;
            } else {
                return locker;
            }
        }

        private String getLockId(MethodInvocation methodInvocation, Locker locker) {
            Object target = methodInvocation.getThis();
            Method method = methodInvocation.getMethod();
            Object[] args = methodInvocation.getArguments();
            String expression = Objects.requireNonNull(locker.expression());
            return SpelExpressionHelper.of(target, method, args).process(expression);
        }
    };

    public LockAdvisor() {
        // The union matches a method when either its class or the method itself carries @Locker.
        Pointcut classPointcut = new ComposablePointcut(AnnotationMatchingPointcut.forClassAnnotation(Locker.class));
        Pointcut methodPointcut = new ComposablePointcut(AnnotationMatchingPointcut.forMethodAnnotation(Locker.class));
        this.pointcut = new ComposablePointcut(classPointcut).union(methodPointcut);
        // One above lowest precedence: this advisor wraps advisors left at LOWEST_PRECEDENCE, and
        // is itself wrapped by any advisor with a smaller order value.
        this.setOrder(Ordered.LOWEST_PRECEDENCE - 1);
    }

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Advice getAdvice() {
        return methodInterceptor;
    }

}
