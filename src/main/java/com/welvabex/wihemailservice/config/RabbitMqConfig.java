/*
 * Declares the RabbitMQ layout this service reads from: one direct exchange and three queues, each
 * bound to it with its own routing key. A direct exchange delivers a message only to queues whose
 * binding key equals the message's routing key exactly. Publishers must therefore use these
 * exchange and key strings unchanged, and the listeners refer to the queue constants by name.
 */
package com.welvabex.wihemailservice.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitMqConfig {

    public static final String EXCHANGE = "auth-exchange";
    public static final String ROUTING_KEY = "auth.email";
    public static final String QUEUE = "email-queue";
    public static final String SUBSCRIPTION_EMAIL_QUEUE = "subscription-email-queue";
    public static final String SUBSCRIPTION_ROUTING_KEY = "subscription.email";
    public static final String PROJECT_INVITE_QUEUE = "project-invite-queue";
    public static final String PROJECT_INVITE_ROUTING_KEY = "project.invite";


    @Bean
    public DirectExchange directExchange() {
        return new DirectExchange(EXCHANGE);
    }

    @Bean
    public Queue queue() {
        return new Queue(QUEUE);
    }

    @Bean
    public Binding binding(DirectExchange directExchange, Queue queue) {
        return BindingBuilder.bind(queue)
                .to(directExchange)
                .with(ROUTING_KEY);
    }

    //SUBSCRIPTION

    @Bean
    public Queue subscriptionQueue() {
        return new Queue(SUBSCRIPTION_EMAIL_QUEUE);
    }

    @Bean
    public Binding subscriptionBinding(DirectExchange directExchange) {
        // Calling subscriptionQueue() here returns the same singleton bean, because @Configuration
        // classes are proxied so bean-method calls go through the container.
        return BindingBuilder.bind(subscriptionQueue())
                .to(directExchange)
                .with(SUBSCRIPTION_ROUTING_KEY);
    }

    //PROJECT INVITATION

    @Bean
    public Queue projectInviteQueue() {
        return new Queue(PROJECT_INVITE_QUEUE);
    }

    @Bean
    public Binding projectInviteBinding(DirectExchange directExchange) {
        return BindingBuilder.bind(projectInviteQueue())
                .to(directExchange)
                .with(PROJECT_INVITE_ROUTING_KEY);
    }

}
