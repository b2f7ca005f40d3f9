/*
 * Immutable pair of a boxed action type code and value. Either may be null, and toString prints a
 * null as the word null.
 */
package app.liveness;

public final class ActionTypeRecord {
  public final Integer actionType;
  public final Float actionValue;

  public ActionTypeRecord(Integer actionType, Float actionValue) {
    this.actionType = actionType;
    this.actionValue = actionValue;
  }

  @Override
  public String toString() {
    return "ActionTypeRecord{" +
        "actionType=" + actionType +
        ", actionValue=" + actionValue +
        '}';
  }
}
