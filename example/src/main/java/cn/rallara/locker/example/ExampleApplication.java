/*
 * Starts a Spring Boot app that calls the locked pay method three times at once from a pool of
 * three threads, twice for order-1 and once for order-2. It prints each outcome and then closes
 * the context. pay holds its per-order lock while it sleeps 500 ms, so the two order-1 calls
 * compete for one lock. A call that can't get it within timeToTry ends with an exception, which is
 * printed by class name. order-2 takes its own lock, and the Redisson client bean exists only when
 * redis.address is set.
 */
package cn.rallara.locker.example;

import cn.rallara.locker.core.LockFactory;
import cn.rallara.locker.core.LockType;
import cn.rallara.locker.core.Locker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Pays order-1 from two threads at once and order-2 beside them. Without redis.address AUTO is the
 * local lock; with it (--redis.address=redis://127.0.0.1:6379) the Redis lock.
 */
@SpringBootApplication
public class ExampleApplication {

    public static class OrderService {

        /**
         * The lock id is the orderId argument, so each order gets its own lock and different
         * orders don't wait for each other.
         */
        @Locker(expression = "#orderId", timeToTry = 100)
        public String pay(String orderId) throws InterruptedException {
            // Keeps the lock held long enough for the concurrent call on the same order to meet
            // it.
            Thread.sleep(500);
            return "paid " + orderId;
        }
    }

    @Bean
    public OrderService orderService() {
        return new OrderService();
    }

    @Bean
    @ConditionalOnProperty("redis.address")
    public RedissonClient redisson(@Value("${redis.address}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    @Bean
    public CommandLineRunner run(OrderService orderService, LockFactory lockFactory) {
        return args -> {
            System.out.println("LockFactory.getLock(AUTO): " + lockFactory.getLock(LockType.AUTO).getClass().getName());
            // Three threads let all three calls start together; with fewer, the second order-1
            // call could start after the first released and succeed.
            ExecutorService pool = Executors.newFixedThreadPool(3);
            List<Future<String>> calls = new ArrayList<>();
            for (String orderId : List.of("order-1", "order-1", "order-2")) {
                calls.add(pool.submit(() -> {
                    try {
                        return "pay(" + orderId + ") ran: " + orderService.pay(orderId);
                    } catch (Exception e) {
                        return "pay(" + orderId + ") got " + e.getClass().getSimpleName();
                    }
                }));
            }
            // Results print in submission order, each get blocking until that call has finished.
            for (Future<String> call : calls) {
                System.out.println(call.get());
            }
            pool.shutdown();
        };
    }

    public static void main(String[] args) {
        // Closing the context once the runner has printed its results ends the application instead
        // of leaving it running.
        SpringApplication.run(ExampleApplication.class, args).close();
    }
}
