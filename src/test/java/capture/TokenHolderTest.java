package capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TokenHolderTest {

    @Test
    public void secondClaimIsRefusedUntilTheOwnerReleases() {
        TokenHolder holder = new TokenHolder();
        assertTrue(holder.tryClaim("recording"));
        assertFalse(holder.tryClaim("screenshot"));
        holder.release("screenshot");
        assertEquals("recording", holder.get());
        holder.release("recording");
        assertTrue(holder.tryClaim("screenshot"));
    }
}
