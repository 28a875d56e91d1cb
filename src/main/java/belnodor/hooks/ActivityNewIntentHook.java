/*
 * Supplies the onNewIntent step for ActivityHook by copying the incoming Intent argument into v1.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.RegisterMap;

import belnodor.instructions.InstructionFactory;
import belnodor.opcodes.DexOpcode;

public final class ActivityNewIntentHook extends ActivityHook
{

  public ActivityNewIntentHook(HookTarget targetMethod)
  {
    super(targetMethod);
  }

  @Override
  protected final void emitActivityCode(CodeBuilder builder,
                                        RegisterMap registerStack)
  {
    // The register right after the receiver holds the first declared parameter, here the Intent,
    // which lands in the same v1 that ActivityGetIntentHook fills.
    builder.add(InstructionFactory.twoRegisters(DexOpcode.MOVE_OBJECT, 1,registerStack.thisRegister() + 1));
  }
}
