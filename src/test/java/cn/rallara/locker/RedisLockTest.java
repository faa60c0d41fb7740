/*
 * Runs the Redis lock against a redis-server process started on a free loopback port before all
 * tests and destroyed after them. Each test builds its own Spring context around RedisApp, whose
 * RedissonClient has no retries and 300 ms timeouts. The tests reuse Gate and Orders from
 * LockerTest. Two contexts on the same server act as two application instances that share locks,
 * and one test uses a second server that it stops itself.
 */
package cn.rallara.locker;

import cn.rallara.locker.LockerTest.Gate;
import cn.rallara.locker.LockerTest.Orders;
import cn.rallara.locker.core.Lock;
import cn.rallara.locker.core.LockFactory;
import cn.rallara.locker.core.LockType;
import cn.rallara.locker.redis.RedisLock;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static cn.rallara.locker.LockerTest.MS;
import static cn.rallara.locker.LockerTest.hold;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Redis lock against a real redis-server, started here on a free loopback port.
 */
class RedisLockTest {

    static Process redis;
    static String address;

    @Configuration
    @EnableAutoConfiguration
    static class RedisApp {
        @Bean
        RedissonClient redisson(@Value("${redis.address}") String address) {
            Config config = new Config();
            // No retries and 300 ms timeouts make calls fail quickly once the server is gone.
            config.useSingleServer().setAddress(address).setRetryAttempts(0).setTimeout(300).setConnectTimeout(300);
            return Redisson.create(config);
        }

        @Bean
        Orders orders() {
            return new Orders();
        }
    }

    /** Starts redis-server without saving to disk and returns its address once it answers. */
    static Process startRedis(int port) throws Exception {
        // No snapshots and no append-only file, so the test server writes nothing to disk; its
        // output is discarded.
        Process process = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "", "--appendonly", "no")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times at 50 ms, about five seconds, until a TCP connect succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start on port " + port);
    }

    static int freePort() throws IOException {
        // Port 0 asks the operating system for a free port; the socket is closed again so
        // redis-server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static ApplicationContextRunner app(String address, String... properties) {
        // redis.address feeds the RedissonClient bean, and each test adds its own properties.
        return new ApplicationContextRunner().withUserConfiguration(RedisApp.class)
                .withPropertyValues("redis.address=" + address).withPropertyValues(properties);
    }

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
        redis = startRedis(port);
        address = "redis://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        redis.destroy();
    }

    @Test
    void autoIsTheRedisLockWhenTheApplicationHasRedisson() {
        app(address, "locker.redis.namespace=shop").run(context -> {
            LockFactory lockFactory = context.getBean(LockFactory.class);
            assertInstanceOf(RedisLock.class, lockFactory.getLock(LockType.AUTO));
            assertSame(lockFactory.getLock(LockType.AUTO), lockFactory.getLock(LockType.REDIS_LOCK));
            // While ship holds id o1, its key exists under the namespace shop.
            Gate gate = hold(g -> context.getBean(Orders.class).ship("o1", g));
            assertEquals(1, context.getBean(RedissonClient.class).getKeys().countExists("shop:o1"));
            gate.open.countDown();
        });
    }

    @Test
    void keysCarryTheNamespaceElseTheApplicationName() {
        // Each case is the expected key followed by the properties: the namespace wins, a blank
        // namespace falls back to spring.application.name, and with neither the key is the bare
        // id.
        String[][] cases = {{"shop:k", "locker.redis.namespace=shop", "spring.application.name=app"},
                {"app:k", "locker.redis.namespace= ", "spring.application.name=app"}, {"k"}};
        for (String[] properties : cases) {
            app(address, Arrays.copyOfRange(properties, 1, properties.length)).run(context -> {
                Lock lock = context.getBean(LockFactory.class).getLock(LockType.REDIS_LOCK);
                assertTrue(lock.acquireLock("k", 0, 1000, MS));
                assertEquals(1, context.getBean(RedissonClient.class).getKeys().countExists(properties[0]));
                lock.releaseLock("k");
                // Releasing the only hold removes the key.
                assertEquals(0, context.getBean(RedissonClient.class).getKeys().countExists(properties[0]));
            });
        }
    }

    @Test
    void twoInstancesExcludeEachOtherUntilLeaseReleaseOrDelete() {
        // The nested contexts make two Redisson clients on one server.
        app(address).run(first -> app(address).run(second -> {
            Lock one = first.getBean(LockFactory.class).getLock(LockType.AUTO);
            Lock two = second.getBean(LockFactory.class).getLock(LockType.AUTO);
            assertTrue(one.acquireLock("shared", 0, 500, MS));
            // The other instance is refused the same id but gets a different one.
            assertFalse(two.acquireLock("shared", 50, MS));
            assertTrue(two.acquireLock("other", 0, 1000, MS));
            two.releaseLock("other");
            // The lease ends the first hold; release then frees it for the first instance again.
            assertTrue(two.acquireLock("shared", 2000, 10000, MS));
            // The second instance holds the lock now, so the first is refused.
            assertFalse(one.acquireLock("shared", 0, MS));
            two.releaseLock("shared");
            // Blocks until the lock is free, then holds it with no lease.
            one.acquireLock("shared");
            assertFalse(two.acquireLock("shared", 0, MS));
            // deleteLock frees a hold taken by the other instance.
            two.deleteLock("shared");
            assertTrue(two.acquireLock("shared", 0, 1000, MS));
            two.releaseLock("shared");
        }));
    }

    @Test
    void redisFailureReachesTheCallerUnlessIgnored() throws Exception {
        // A separate server, so stopping it leaves the shared one running.
        int port = freePort();
        Process down = startRedis(port);
        String downAddress = "redis://127.0.0.1:" + port;
        // Both contexts start while the server is up; it is stopped only before the calls.
        app(downAddress, "locker.redis.ignore-locking-exceptions=true").run(ignoring -> app(downAddress).run(failing -> {
            down.destroy();
            down.waitFor(5, TimeUnit.SECONDS);
            // With ignore-locking-exceptions the failed acquire counts as success and ship runs
            // unlocked.
            assertEquals("ran", ignoring.getBean(Orders.class).ship("x", Gate.open()));
            // Without that property, the RedisException reaches the caller of the annotated
            // method.
            assertThrows(RedisException.class, () -> failing.getBean(Orders.class).ship("x", Gate.open()));
        }));
    }
}
