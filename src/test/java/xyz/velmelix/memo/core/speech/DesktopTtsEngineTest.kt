/*
 * Checks two pure parts of desktop speech: the espeak-ng command line built for a text, and
 * voiceIndex, which maps language tags to a preferred voice name.
 */
package xyz.velmelix.memo.core.speech

import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopTtsEngineTest {
  @Test
  fun espeakSpeaksTheTextWithTheVoiceAtTheChosenRate() {
    // 175 words a minute at rate 1.0, so 1.5 gives 262.5, rounded to 263; a leading dash stays text.
    assertEquals(
      listOf("espeak-ng", "-v", "sk", "-s", "263", "--", "-ahoj"),
      DesktopTtsEngine.Espeak.command("-ahoj", "sk", 1.5),
    )
  }

  @Test
  fun voiceIndexKeepsTheBestVoicePerTagAndBaseLanguageAndLeavesOthersOut() {
    // "en-US" and "en_US" both normalise to "en-us", where the quality-2 voice wins. That voice
    // also takes the base "en" key, and a tag like "english" gets no entry.
    val index = voiceIndex(listOf(
      DesktopVoice("Alex", "en-US"),
      DesktopVoice("Ava (Premium)", "en_US", quality = 2),
      DesktopVoice("Daniel", "en-GB", quality = 1),
      DesktopVoice("sk", "sk"),
      DesktopVoice("odd", "english"),
    ))
    assertEquals(mapOf("en-us" to "Ava (Premium)", "en" to "Ava (Premium)", "en-gb" to "Daniel", "sk" to "sk"), index)
  }
}
