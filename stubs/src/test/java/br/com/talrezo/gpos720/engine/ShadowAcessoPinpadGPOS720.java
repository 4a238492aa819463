// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// the native sending, receiving and aborting of the GPOS720 pinpad access go to PinpadEngine.
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.gpos720.AcessoPinpadGPOS720;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AcessoPinpadGPOS720.class)
public class ShadowAcessoPinpadGPOS720 {

    @Implementation
    protected int enviaComando(byte[] comando, int tamanho) {
        return PinpadEngine.send(comando, tamanho);
    }

    @Implementation
    protected int recebeResposta(byte[] resposta, long timeout) {
        return PinpadEngine.receive(resposta, timeout);
    }

    @Implementation
    protected void abortaComando() {
        PinpadEngine.abort();
    }
}
