/*
 * Declares the lock factory and the annotation-driven lock advisor as Spring beans.
 */
package cn.rallara.locker.config;

import cn.rallara.locker.core.LockAdvisor;
import cn.rallara.locker.core.LockFactory;

import org.springframework.context.annotation.Bean;

public class LockConfiguration {

    @Bean
    public LockFactory lockFactory() {
        return new LockFactory();
    }

    @Bean
    public LockAdvisor lockAdvisor() {
        return new LockAdvisor();
    }

}
