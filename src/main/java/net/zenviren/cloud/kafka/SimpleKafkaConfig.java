/*
 * Holds the connection and topic settings for the Kafka client as plain mutable properties, with
 * no validation of its own.
 */
package net.zenviren.cloud.kafka;

public class SimpleKafkaConfig {
    /**
     * The broker address list passed to the producer as bootstrap.servers. The producer refuses to
     * start when this is null.
     */
    private String bootstrapServers;
    private String consumerTopic;
    private String consumerGroupId;
    /**
     * The default topic for the producer's two-argument send, which throws when this is null.
     */
    private String producerTopic;

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public String getConsumerTopic() {
        return consumerTopic;
    }

    public void setConsumerTopic(String consumerTopic) {
        this.consumerTopic = consumerTopic;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public void setConsumerGroupId(String consumerGroupId) {
        this.consumerGroupId = consumerGroupId;
    }

    public String getProducerTopic() {
        return producerTopic;
    }

    public void setProducerTopic(String producerTopic) {
        this.producerTopic = producerTopic;
    }

    @Override
    public String toString() {
        // Printed in the producer's initialization log, so every field value, including the server
        // addresses, appears there as-is.
        final StringBuilder sb = new StringBuilder("SimpleKafkaConfig{");
        sb.append("bootstrapServers='").append(bootstrapServers).append('\'');
        sb.append(", consumerTopic='").append(consumerTopic).append('\'');
        sb.append(", consumerGroupId='").append(consumerGroupId).append('\'');
        sb.append(", producerTopic='").append(producerTopic).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
