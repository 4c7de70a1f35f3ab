package BoardTest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class STR710Test {

  // Runs the board tests through JUnitCore, as STR710's main does.
  @Test
  public void AllBoardTestsPass() {
    Result result=JUnitCore.runClasses(STR710.class);
    assertEquals(result.getFailures().toString(), 10, result.getRunCount());
    assertEquals(result.getFailures().toString(), 0, result.getFailureCount());
  }
}
