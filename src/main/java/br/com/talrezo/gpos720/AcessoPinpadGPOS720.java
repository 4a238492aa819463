package br.com.talrezo.gpos720;

import br.com.talrezo.alvonia.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.AcessoFuncoesPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.gpos720.emv.EMVTransaction;

/**
 * The built-in pinpad of the GPOS720: ABECS frames go to and come from the pinpad engine, the
 * terminal's native library, which answers each command by calling the plugs of this package.
 */
public final class AcessoPinpadGPOS720 implements AcessoDiretoPinpad, AcessoFuncoesPinpad {

    private static AcessoPinpadGPOS720 instance;

    private boolean retornoCancelado;

    static {
        // Loaded once with the class, before any native method here can run. If the library cannot
        // be loaded, the first use of the class fails.
        System.loadLibrary("gpos720pinpad");
    }

    private AcessoPinpadGPOS720() {
    }

    /**
     * synchronized, so two threads never create two instances.
     */
    public static synchronized AcessoPinpadGPOS720 getInstance() {
        if (instance == null) {
            instance = new AcessoPinpadGPOS720();
        }
        return instance;
    }

    /**
     * Messages, PIN prompts and menus of the engine go to this interface from now on.
     */
    public AcessoPinpadGPOS720 informaInterfaceUsuario(InterfaceUsuarioPinpad interfaceUsuario) {
        // Replaces any interface set earlier. It returns this so calls can be chained.
        UI.getInstance().pinpad = interfaceUsuario;
        return this;
    }

    @Override
    public void HabilitaRetornoCancelado(boolean habilita) {
        retornoCancelado = habilita;
    }

    @Override
    public native int enviaComando(byte[] comando, int tamanho);

    @Override
    public native int recebeResposta(byte[] resposta, long timeout);

    /**
     * Tells the engine to end the command it runs; PinPlug.testCancel answers true from then on.
     */
    private native void abortaComando();

    @Override
    public void InformaTecladoPINVirtual(TecladoPINVirtual teclado) {
        PinPlug.applyKeypad(teclado);
    }

    @Override
    public void abort() {
        // The engine is told first, so PinPlug.testCancel is already true when the card services
        // and the EMV state are cancelled.
        abortaComando();
        SmartPosServices.getInstance().cancelOperation();
        EMVTransaction.cancelCurrentState();
    }
}
