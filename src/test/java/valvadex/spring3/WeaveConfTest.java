/*
 * Checks that WeaveConf's static switches follow each rewrite of the config file made through
 * TestConf, without a restart.
 */
package valvadex.spring3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.TestConf;

class WeaveConfTest {
    @Test
    void switchesFollowTheFileWithoutARestart() throws Exception {
        // Keys left out of this write, undertow and header_exchange, are expected to read true.
        TestConf.write("springboot_reactor_handler_enabled=false", "springboot_async_annotation_enabled=false");
        assertFalse(WeaveConf.springboot_reactor_handler_enabled);
        assertTrue(WeaveConf.springboot_undertow_enabled);
        assertTrue(WeaveConf.springboot_header_exchange_enabled);
        assertFalse(WeaveConf.springboot_async_annotation_enabled);

        // Async_annotation is dropped from this write, so it is expected back at true;
        // header_exchange is expected to turn false along with undertow, though its own key is
        // never written.
        TestConf.write("springboot_reactor_handler_enabled=false", "springboot_undertow_enabled=false");
        assertFalse(WeaveConf.springboot_undertow_enabled);
        assertFalse(WeaveConf.springboot_header_exchange_enabled);
        assertTrue(WeaveConf.springboot_async_annotation_enabled);
    }
}
