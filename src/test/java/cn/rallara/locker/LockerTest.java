/*
 * Tests the locking library inside a Spring Boot context built by auto-configuration, using only
 * the in-JVM lock because App defines no RedissonClient. Most tests pin one call inside its lock
 * on a second thread with a Gate. From the test thread they then check whether a competing call is
 * refused, runs, or returns null, and finally open the gate so the held thread can finish. Orders
 * carries method-level @Locker variants and Accounts a class-level one. The last test builds its
 * own context, so the lock it registers does not reach the shared context the other tests use.
 */
package cn.rallara.locker;

import cn.rallara.locker.config.RedisLockConfiguration;
import cn.rallara.locker.config.RedisLockProperties;
import cn.rallara.locker.core.LocalOnlyLock;
import cn.rallara.locker.core.Lock;
import cn.rallara.locker.core.LockAdvisor;
import cn.rallara.locker.core.LockExecutor;
import cn.rallara.locker.core.LockFactory;
import cn.rallara.locker.core.LockType;
import cn.rallara.locker.core.Locker;
import cn.rallara.locker.core.MultiLock;
import cn.rallara.locker.exceptions.ConcurrentAccessException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The annotation, the executors and the lock types with the local lock, in an application that
 * picks the library up by auto-configuration.
 */
@SpringBootTest(classes = LockerTest.App.class)
class LockerTest {

    /**
     * Also used by RedisLockTest through a static import.
     */
    static final TimeUnit MS = TimeUnit.MILLISECONDS;

    @Autowired
    ApplicationContext context;

    @Autowired
    LockFactory lockFactory;

    @Autowired
    Orders orders;

    @Autowired
    Accounts accounts;

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @Bean
        Orders orders() {
            return new Orders();
        }

        @Bean
        Accounts accounts() {
            return new Accounts();
        }
    }

    /** Holds a call inside its lock until the test opens the gate. */
    static class Gate {
        /**
         * entered tells the test that the call is inside the locked method; open lets it leave.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch open = new CountDownLatch(1);

        /**
         * A gate that is already open, for calls expected to pass straight through; if such a call
         * is refused, its entered count stays at 1.
         */
        static Gate open() {
            Gate gate = new Gate();
            gate.open.countDown();
            return gate;
        }

        String pass() {
            entered.countDown();
            try {
                // The 5 s bound lets a held thread finish even when a test fails before opening
                // its gate.
                open.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "ran";
        }
    }

    public static class Orders {
        /**
         * No expression, so all pay calls share one lock whatever their arguments.
         */
        @Locker(timeToTry = 100)
        public String pay(String id, Gate gate) {
            return gate.pass();
        }

        /**
         * One lock per first argument; with isIgnoreConcurrentAccess a refused call returns null
         * instead of throwing.
         */
        @Locker(expression = "#p0", timeToTry = 100, isIgnoreConcurrentAccess = true)
        public String ship(String id, Gate gate) {
            return gate.pass();
        }

        /**
         * Throws inside the lock, so the tests can check that the lock is released on an exception
         * as well as on return.
         */
        @Locker(timeToTry = 100)
        public String fail() {
            throw new IllegalStateException("failed");
        }

        /**
         * NONE takes no lock, so two calls can be inside at the same time.
         */
        @Locker(type = LockType.NONE)
        public String free(Gate gate) {
            return gate.pass();
        }

        /**
         * App has no RedissonClient, so the tests expect a NullPointerException here unless a lock
         * has been registered for REDIS_LOCK.
         */
        @Locker(type = LockType.REDIS_LOCK)
        public String redis() {
            return "ran";
        }
    }

    /**
     * The class-level annotation covers open and close with the constant id 'accounts', so the two
     * methods exclude each other.
     */
    @Locker(expression = "'accounts'", timeToTry = 100)
    public static class Accounts {
        public String open(Gate gate) {
            return gate.pass();
        }

        public String close(Gate gate) {
            return gate.pass();
        }

        /**
         * The method-level annotation wins over the class one and keys on id, so audit runs while
         * open holds 'accounts'.
         */
        @Locker(expression = "#id", timeToTry = 100)
        public String audit(String id) {
            return "ran";
        }
    }

    /** Starts the call on another thread and returns its gate once the call is inside the lock. */
    static Gate hold(Function<Gate, Object> call) throws InterruptedException {
        Gate gate = new Gate();
        // The thread is never joined; it ends once the test opens the gate, or after the gate's 5
        // s wait.
        new Thread(() -> call.apply(gate)).start();
        // Returns only once the call is inside its lock, so the assertions that follow see the
        // lock held.
        assertTrue(gate.entered.await(5, TimeUnit.SECONDS));
        return gate;
    }

    /**
     * Runs the call on a fresh thread because the local lock is reentrant, so the test thread
     * itself would simply get it again; exceptions come back wrapped in ExecutionException.
     */
    static <V> V onOtherThread(Callable<V> call) throws Exception {
        FutureTask<V> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    void autoConfigurationAddsFactoryAdvisorAndProxiesLockedBeans() {
        assertNotNull(context.getBean(LockAdvisor.class));
        assertNotNull(context.getBean(RedisLockConfiguration.class));
        assertNotNull(context.getBean(RedisLockProperties.class));
        assertTrue(AopUtils.isAopProxy(orders));
        assertTrue(AopUtils.isAopProxy(accounts));
    }

    @Test
    void lockedMethodRefusesSecondCallAndReleasesOnReturnAndThrow() throws Exception {
        Gate gate = hold(g -> orders.pay("1", g));
        Gate refused = Gate.open();
        // The default expression is one lock per method, whatever the arguments.
        assertThrows(ConcurrentAccessException.class, () -> orders.pay("2", refused));
        // A count still at 1 shows that the refused call never ran its body.
        assertEquals(1, refused.entered.getCount());
        gate.open.countDown();
        // Once the held call has left, the same method locks again.
        assertEquals("ran", orders.pay("2", Gate.open()));

        // fail throws on another thread first; if that throw left the lock held, the second call
        // would get ConcurrentAccessException instead of IllegalStateException.
        assertThrows(ExecutionException.class, () -> onOtherThread(orders::fail));
        assertThrows(IllegalStateException.class, orders::fail);
    }

    @Test
    void expressionOverArgumentsGivesOneLockPerValue() throws Exception {
        Gate gate = hold(g -> orders.ship("x", g));
        // 'y' has its own lock and runs while 'x' is held.
        assertEquals("ran", orders.ship("y", Gate.open()));
        // Same id while held: refused, and the call returns null instead of throwing.
        assertNull(orders.ship("x", Gate.open()));
        gate.open.countDown();
    }

    @Test
    void classLockerCoversEveryMethodAndMethodLockerWins() throws Exception {
        Gate gate = hold(g -> accounts.open(g));
        // close shares open's class-level lock and is refused.
        assertThrows(ConcurrentAccessException.class, () -> accounts.close(Gate.open()));
        assertEquals("ran", accounts.audit("1"));
        gate.open.countDown();
    }

    @Test
    void lockTypesResolveWithoutRedisson() throws Exception {
        assertInstanceOf(LocalOnlyLock.class, lockFactory.getLock(LockType.AUTO));
        // Without Redisson, AUTO resolves to the very LocalOnlyLock instance used for
        // LOCAL_ONLY_LOCK.
        assertSame(lockFactory.getLock(LockType.AUTO), lockFactory.getLock(LockType.LOCAL_ONLY_LOCK));
        Gate gate = hold(g -> orders.free(g));
        // The NONE method runs while another call of it is still inside.
        assertEquals("ran", orders.free(Gate.open()));
        gate.open.countDown();
        // Without Redisson, both a REDIS_LOCK call and the default executor end in
        // NullPointerException.
        assertThrows(NullPointerException.class, orders::redis);
        assertThrows(NullPointerException.class, () -> lockFactory.getExecutor());
    }

    @Test
    void localLockIsExclusiveReentrantAndDeletable() throws Exception {
        Lock lock = lockFactory.getLock(LockType.LOCAL_ONLY_LOCK);
        // This thread now holds the lock twice; the first release leaves one hold, so another
        // thread is still refused, and only the second release frees it.
        lock.acquireLock("local");
        assertTrue(lock.acquireLock("local", 0, MS));
        long start = System.nanoTime();
        assertFalse(onOtherThread(() -> lock.acquireLock("local", 100, MS)));
        // The refused try used its full 100 ms of waiting instead of failing at once.
        assertTrue(System.nanoTime() - start >= MS.toNanos(100));
        lock.releaseLock("local");
        assertFalse(onOtherThread(() -> lock.acquireLock("local", 0, MS)));
        lock.releaseLock("local");
        assertTrue(onOtherThread(() -> lock.acquireLock("local", 0, MS)));
        // The other thread's hold remains after that thread ends, and deleteLock removes it
        // whoever owns it.
        assertFalse(lock.acquireLock("local", 0, MS));
        lock.deleteLock("local");
        assertTrue(lock.acquireLock("local", 0, MS));
        lock.releaseLock("local");
    }

    @Test
    void localLockLeaseEndsTheHold() throws Exception {
        Lock lock = lockFactory.getLock(LockType.LOCAL_ONLY_LOCK);
        // With a 200 ms lease, the other thread, allowed 2000 ms, gets the lock when the lease
        // ends, about 200 ms later; the bounds of 150 and 2000 ms show that it neither got in at
        // once nor waited out its whole timeToTry.
        assertTrue(lock.acquireLock("lease", 0, 200, MS));
        long start = System.nanoTime();
        assertTrue(onOtherThread(() -> lock.acquireLock("lease", 2000, 100, MS)));
        long waited = System.nanoTime() - start;
        assertTrue(waited >= MS.toNanos(150) && waited < MS.toNanos(2000), "waited " + waited);
    }

    @Test
    void executorRunsTasksUnderTheLock() throws Exception {
        LockExecutor executor = lockFactory.getExecutor(LockType.LOCAL_ONLY_LOCK);
        List<String> ran = new ArrayList<>();
        executor.run("task", () -> {
            ran.add("run");
        });
        assertEquals("call", executor.run("task", () -> "call"));
        Gate gate = hold(g -> {
            executor.run("task", () -> {
                g.pass();
            });
            return null;
        });
        // With a timeToTry, run returns false when refused and skips the task, so "refused" never
        // reaches the list.
        assertFalse(executor.run("task", 50, () -> {
            ran.add("refused");
        }));
        // With false a refusal throws ConcurrentAccessException; with true the same refusal yields
        // null.
        assertThrows(ConcurrentAccessException.class, () -> executor.run("task", 50, () -> "call", false));
        assertNull(executor.run("task", 50, 1000, () -> "call", true));
        gate.open.countDown();
        assertEquals("execute", executor.execute("task", () -> "execute"));
        assertTrue(executor.run("task", 50, 1000, () -> {
            ran.add("leased");
        }));
        // Only the tasks that got the lock ran, in their order.
        assertEquals(List.of("run", "leased"), ran);
    }

    @Test
    void multiLockReportsFailedIdsAndReleasesOnlyAcquiredOnes() throws Exception {
        Lock lock = lockFactory.getLock(LockType.LOCAL_ONLY_LOCK);
        Gate gate = hold(g -> {
            lockFactory.getExecutor(LockType.LOCAL_ONLY_LOCK).run("m2", () -> {
                g.pass();
            });
            return null;
        });
        // m2 is held on another thread, so the multi-lock gets m1 and m3 and reports m2 as failed
        // instead of stopping at it.
        MultiLock multiLock = lockFactory.getMultiLockExecutor(LockType.LOCAL_ONLY_LOCK).acquireLock(List.of("m1", "m2", "m3"), 50, 1000);
        assertFalse(multiLock.isSuccessful());
        assertEquals(List.of("m1", "m3"), multiLock.getSuccessIds());
        assertEquals(List.of("m2"), multiLock.getFailIds());
        // m1 is really held by the multi-lock, not only reported as acquired.
        assertFalse(onOtherThread(() -> lock.acquireLock("m1", 0, MS)));
        multiLock.close();
        // close freed m1 and m3 but left m2 to its owner; the 100 ms leases let these holds from a
        // finished thread run out.
        assertTrue(onOtherThread(() -> lock.acquireLock("m1", 0, 100, MS) && lock.acquireLock("m3", 0, 100, MS)));
        assertFalse(onOtherThread(() -> lock.acquireLock("m2", 0, MS)));
        gate.open.countDown();
    }

    @Test
    void registeredLockIsUsedAndFirstRegistrationWins() {
        // A fresh context, so the lock registered here does not reach the shared one.
        new ApplicationContextRunner().withUserConfiguration(App.class).run(context -> {
            LockFactory factory = context.getBean(LockFactory.class);
            List<String> ids = new ArrayList<>();
            Lock own = new LocalOnlyLock() {
                @Override
                public boolean acquireLock(String lockId, long timeToTry, long leaseTime, TimeUnit timeUnit) {
                    ids.add(lockId);
                    return super.acquireLock(lockId, timeToTry, leaseTime, timeUnit);
                }
            };
            assertTrue(factory.register(LockType.REDIS_LOCK, own));
            // A second registration for the same type is refused, and the first lock stays.
            assertFalse(factory.register(LockType.REDIS_LOCK, new LocalOnlyLock()));
            assertSame(own, factory.getLock(LockType.REDIS_LOCK));
            assertEquals("ran", context.getBean(Orders.class).redis());
            // The annotated call went through the registered lock with the default id, the class
            // name plus the method name.
            assertEquals(List.of(Orders.class.getName() + ".redis"), ids);
        });
    }
}
