package com.zaltadex.idc.util.sqlfingerprinter;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Token;

/**
 * Base of the meta-tokens the filters insert for folded lists. One instance stands in for every
 * occurrence, so it has no position in the input and refuses every change; subclasses supply the
 * text, type and channel.
 */
abstract class NonCooperatingToken implements Token {

  @Override
  public void setText(String text) {
    // The same instance stands for every occurrence, so changing it would change all of them at
    // once.
    throw new UnsupportedOperationException("Meta-token text cannot be changed");
  }

  @Override
  public void setType(int ttype) {
    throw new UnsupportedOperationException("Meta-token type cannot be changed");
  }

  @Override
  public int getLine() {
    return 0;
  }

  @Override
  public void setLine(int line) {
    throw new UnsupportedOperationException("Meta-token line cannot be changed");
  }

  @Override
  public int getCharPositionInLine() {
    return -1;
  }

  @Override
  public void setCharPositionInLine(int pos) {
    throw new UnsupportedOperationException("Meta-token position cannot be changed");
  }

  @Override
  public void setChannel(int channel) {
    throw new UnsupportedOperationException("Meta-token channel cannot be changed");
  }

  @Override
  public int getTokenIndex() {
    return -1;
  }

  @Override
  public void setTokenIndex(int index) {
    throw new UnsupportedOperationException("Meta-token index cannot be changed");
  }

  @Override
  public CharStream getInputStream() {
    // There is no input behind this token, so its text is available only through getText.
    return null;
  }

  @Override
  public void setInputStream(CharStream input) {
    throw new UnsupportedOperationException("Meta-token input cannot be changed");
  }

  @Override
  public String toString() {
    return "[@meta='" + getText() + "',<" + getType() + ">]";
  }
}
