/*
 * Contract for registering and removing named Tps sources with a reporter.
 */
package net.zenviren.cloud.metrics;

public interface MetricReporter
{
	void addTps(String name, Tps tps);

	void addTpsIfAbsent(String name, Tps tps);

	void removeTps(String name);
}
