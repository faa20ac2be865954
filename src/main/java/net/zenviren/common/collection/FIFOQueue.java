/*
 * Fixed-capacity queue that drops its oldest element to make room when full; it is built on
 * LinkedBlockingDeque, which handles concurrent reads itself.
 */
package net.zenviren.common.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 线程安全的队列长度固定的FIFO数据结构
 */
public class FIFOQueue<T> {

    private LinkedBlockingDeque<T> queue;

    public FIFOQueue(int capacity){
        if(capacity<=0)
            throw new RuntimeException("capacity必须大于0！");
        queue=new LinkedBlockingDeque<>(capacity);
    }

    public void offer(T data){
        // Locking the deque keeps the drop and re-offer together with respect to other offer
        // calls; for example, capacity 3 fed a, b, c, d ends holding b, c, d.
        synchronized (queue){
            boolean b=queue.offer(data);
            if(b==false){
                queue.poll();
                queue.offer(data);
            }
        }
    }

    public T peekFirst(){
        return queue.peekFirst();
    }

    public T peekLast(){
        return queue.peekLast();
    }

    public Iterator<T> iterator(){
        return queue.iterator();
    }

    public List<T> toList(){
        List<T> list=new ArrayList<>();
        queue.forEach(list::add);
        return list;
    }

    public int size(){
        return queue.size();
    }

}
