/*
 * Stand-in for Aliyun's message service: starts Apache RocketMQ's own name server on
 * 127.0.0.1:9876 and a broker on 127.0.0.1:10911, with its store in a new temp folder, for the
 * tests and the example. The ONS client reaches it through rocket.name-addr (NAMESRV_ADDR).
 */
package com.cyvonix.mq.stub;

import java.io.File;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class LocalMessageServer {

    public static final String NAME_ADDR = "127.0.0.1:9876";

    /**
     * Starts the name server and broker, creates the topics and returns once the name server has
     * routes for them, waiting at most 30 seconds a topic.
     */
    public static void start(String... topics) throws Exception {
        // Without it the name server never learns the broker's topics.
        System.setProperty("rocketmq.remoting.version", String.valueOf(MQVersion.CURRENT_VERSION));
        File home = Files.createTempDirectory("rocketmq").toFile();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(home, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(home, "namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(NAME_ADDR);
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(home.getPath());
        storeConfig.setStorePathCommitLog(new File(home, "commitlog").getPath());
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("The broker did not initialize.");
        }
        broker.start();

        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
        }
        broker.registerBrokerAll(true, false, true);
        for (String topic : topics) {
            for (int i = 0; i < 300 && namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null; i++) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Runs the stand-in until the process is stopped, with the topics given as arguments.
     */
    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("Message server stand-in at " + NAME_ADDR + ", topics: " + String.join(" ", args));
    }
}
