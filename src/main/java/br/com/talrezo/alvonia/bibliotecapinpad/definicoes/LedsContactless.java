package br.com.talrezo.alvonia.bibliotecapinpad.definicoes;

/**
 * State of the contactless LEDs while a card is processed.
 */
public class LedsContactless {
}
