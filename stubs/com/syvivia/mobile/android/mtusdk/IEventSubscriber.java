/* Stand-in for the card-reader SDK's IEventSubscriber: receives the events of a reader session. */
package com.syvivia.mobile.android.mtusdk;

public interface IEventSubscriber {
    void OnEvent(EventType eventType, IData data);
}
