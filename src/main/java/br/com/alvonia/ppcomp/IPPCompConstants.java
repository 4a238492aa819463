package br.com.alvonia.ppcomp;

/**
 * Constants shared by the payment component's classes.
 */
public interface IPPCompConstants {
}
