/*
 * Pools up to four UserUpd and four UserAdd objects in static bounded queues. Get methods take a
 * pooled object or make a new one; put methods return one, and offer drops it silently once its
 * queue is full. Only getUserAdd resets a field (id to 0); every other field keeps its value from
 * earlier use.
 */
package ru.valsatro.achess.net;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class ObjectCache
{
    private static final int CAPACITY_UU = 4;
    private static Queue<UserUpd> queueUu;
    private static final int CAPACITY_UA = 4;
    private static Queue<UserAdd> queueUa;

    static
    {
        queueUu = new ArrayBlockingQueue<UserUpd>(CAPACITY_UU);
        queueUa = new ArrayBlockingQueue<UserAdd>(CAPACITY_UA);
    }

    public static UserUpd getUserUpd()
    {
        UserUpd uu = queueUu.poll();
        if(uu == null)
        {
            return new UserUpd();
        }
        return uu;
    }

    public static void put(UserAdd ua)
    {
        queueUa.offer(ua);
    }

    public static UserAdd getUserAdd()
    {
        UserAdd ua = queueUa.poll();
        if(ua == null)
        {
            ua = new UserAdd();
        }
        ua.id = 0;
        return ua;
    }

    public static void put(UserUpd uu)
    {
        queueUu.offer(uu);
    }
}
