/*
 * Stand-in for the React Native host's JavaScript side, for tests and the example. The JS runtime,
 * its bridge and Arguments.createMap() (a WritableNativeMap) need React Native's Android native
 * library, which the JVM can't load. This gives a ReactApplicationContext whose CatalystInstance
 * hands out an RCTEventEmitter that records each event as JS would receive it (and logs it under
 * the tag "JS"), and, while open, makes Arguments.createMap() return React Native's own JavaOnlyMap.
 */
package com.example.react_native_video_player;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.util.ArrayList;
import java.util.List;

public class ReactHost implements AutoCloseable {

    /** One event as JS receives it. */
    public static class Event {
        public final int viewId;
        public final String name;
        public final WritableMap payload;

        Event(int viewId, String name, WritableMap payload) {
            this.viewId = viewId;
            this.name = name;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "view " + viewId + " " + name + " " + payload;
        }
    }

    public final List<Event> events = new ArrayList<>();
    public final ReactApplicationContext context;
    private final MockedStatic<Arguments> arguments = Mockito.mockStatic(Arguments.class);

    public ReactHost(Context base) {
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                Event received = new Event(targetTag, eventName, event);
                events.add(received);
                Log.i("JS", received.toString());
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches,
                    WritableArray changedIndices) {
            }
        };
        CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        doReturn(emitter).when(catalyst).getJSModule(RCTEventEmitter.class);
        context = new ReactApplicationContext(base);
        context.initializeWithInstance(catalyst);
    }

    /** The names of the events received so far, in order. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (Event event : events) {
            names.add(event.name);
        }
        return names;
    }

    @Override
    public void close() {
        arguments.close();
    }
}
