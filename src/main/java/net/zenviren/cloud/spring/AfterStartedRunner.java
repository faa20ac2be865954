/*
 * Callback with a single run method that may throw any exception.
 */
package net.zenviren.cloud.spring;

public interface AfterStartedRunner {
    
    void run() throws Exception;
    
}
