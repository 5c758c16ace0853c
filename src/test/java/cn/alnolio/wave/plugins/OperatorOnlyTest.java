package cn.alnolio.wave.plugins;

import static org.junit.Assert.assertEquals;

import cn.alnolio.wave.BridgeTest;

import org.junit.Test;

/** OperatorDuty.start in the normal build: duty belongs to the operator build alone. */
public class OperatorOnlyTest extends BridgeTest {
  @Test
  public void theNormalBuildRejectsDuty() throws Exception {
    start();
    assertEquals("OPERATOR_ONLY", call("OperatorDuty", "start", "{\"baseUrl\":\"http://127.0.0.1:1\",\"token\":\"t\","
        + "\"sessionId\":\"s1\"}").getJSONObject("error").getString("message"));
  }
}
