/*
 * Runs an EventValidationTask on its own named Timer thread, first 30 seconds after start and then
 * every 60 seconds, until onStop cancels the timer.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventSource;

import java.util.Timer;

public class EventValidator extends StateMachine implements EventSource {
  private final Timer timer = new Timer("EventValidator");
  
  final EventDispatcher dispatcher = new EventDispatcher(this);
  
  @Override
  public boolean isBlocked() {
    return false;
  }
  
  @Override
  protected void onStart() {
    this.timer.schedule(new EventValidationTask(this), 30000L, 60000L);
  }
  
  @Override
  protected void onStop() {
    this.timer.cancel();
  }
}
