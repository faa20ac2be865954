/*
 * Wraps a Kafka producer with String keys and byte-array values, built from a SimpleKafkaConfig
 * when the container runs the init hook. Sends are synchronous: each call blocks until the broker
 * acknowledges, then returns the record metadata. The producer field is null until initialization,
 * so sends must come after it. The destroy hook closes the producer.
 */
package net.zenviren.cloud.kafka;

import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  启动 kafka 生产者
 */
public class SimpleKafkaProducer {
    private static final Logger log = LoggerFactory.getLogger(SimpleKafkaProducer.class) ;

    private SimpleKafkaConfig config;
    private KafkaProducer<String, byte[]> producer;

    public SimpleKafkaProducer(SimpleKafkaConfig config){
        this.config = config;
    }

    /**
     * The bootstrap servers are checked before anything is built, so a missing value fails with a
     * NullPointerException carrying a clear message instead of a Kafka configuration error.
     */
    private Properties getProperties(){
        Properties props = new Properties();
        Objects.requireNonNull(config.getBootstrapServers(), "BootstrapServers不能为空！") ;
        props.put("bootstrap.servers", config.getBootstrapServers());
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer","org.apache.kafka.common.serialization.ByteArraySerializer");
        // Caps at 30 seconds how long send may block waiting for metadata or buffer space.
        props.put("max.block.ms", 30000);
        return props;
    }

    @PostConstruct
    private void initProducer(){
        producer = new KafkaProducer<String, byte[]>(getProperties());
        log.debug("初始化SimpleKafkaProducer！SimpleKafkaConfig=" + config);
    }

    public KafkaProducer<String, byte[]> getProducer(){
        return producer;
    }

    public SimpleKafkaConfig getSimpleKafkaConfig(){
        return config;
    }

    /**
     *  发送消息。会将消息发送到配置中的`producerTopic`中
     */
    public RecordMetadata send(String key, byte[] value) throws Exception {
        String topic = config.getProducerTopic();
        Objects.requireNonNull(topic, "配置文件中尚未配置ProducerTopic的值！");
        return send(topic, key, value);
    }

    /**
     *  发送消息
     */
    public RecordMetadata send(String topic, String key,  byte[] value) throws Exception{
        ProducerRecord<String, byte[]> kafkaMessage = new ProducerRecord<String, byte[]>(topic,key , value);
        try {
            Future<RecordMetadata> metadataFuture = producer.send(kafkaMessage);
            // Blocking on get makes the send synchronous. Broker failures arrive wrapped in an
            // ExecutionException and are rethrown unchanged.
            return metadataFuture.get();
        }catch (Exception e){
            throw e;
        }
    }

    @PreDestroy
    public void shutdown(){
        if(producer != null) {
            try {
                // close waits for records already sent to complete. Its errors are logged rather
                // than thrown.
                producer.close();
            }catch (Exception e){
                log.error("SimpleKafkaProducer.shutdown出错！", e);
            }
        }
    }
}
