/*
 * Polls a condition on a value every given number of milliseconds. Returns true once it holds, and
 * false if interrupted or after the timeout. The timeout is compared in whole elapsed seconds, so
 * a 5-second timeout ends only once at least 6 seconds have passed.
 */
package com.obnero.core.model;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Function;

public class Awaiter {

    public static <T> Boolean awaitUntil(Function<T, Boolean> function, T t, long timeOutSeconds,long conditionCheckIntervalMillis){
        Instant instantStart = Instant.now();
        // The condition is checked before any sleep, so a condition that already holds returns
        // true at once.
        while(!function.apply(t)){
            Instant instantNow = Instant.now();
            long actualElapsedSeconds = Duration.between(instantStart, instantNow).getSeconds();
            if(actualElapsedSeconds>timeOutSeconds){
                return false;
            }else{
                try {
                    Thread.sleep(conditionCheckIntervalMillis);
                }catch (InterruptedException interruptedException){
                    return false;
                }
            }
        }
        return true;
    }
}
