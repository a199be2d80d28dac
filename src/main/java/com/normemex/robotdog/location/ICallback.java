package com.normemex.robotdog.location;

/**
 * 结果回调
 * @param <RESULT> 结果类型
 */
public interface ICallback<RESULT> {
  /**
   * Implementations receive a value here or a failure through onError.
   */
  void onResult(RESULT value);
  void onError(Throwable error);
}
