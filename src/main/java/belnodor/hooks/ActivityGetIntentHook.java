/*
 * Supplies the onCreate step for ActivityHook: it calls getIntent on the activity and leaves the
 * returned Intent in v1, ahead of the shared code that ActivityHook emits next.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.RegisterMap;

import belnodor.instructions.InstructionFactory;
import belnodor.opcodes.DexOpcode;
import belnodor.references.MethodRef;

public final class ActivityGetIntentHook extends ActivityHook
{

    public ActivityGetIntentHook(HookTarget targetMethod)
    {
        super(targetMethod);
    }

    @Override
    protected final void emitActivityCode(CodeBuilder builder,
                                          RegisterMap registerStack)
    {
        // A one-register invoke-virtual passes only the receiver, since getIntent takes no
        // arguments.
        builder.add(InstructionFactory.invoke(DexOpcode.INVOKE_VIRTUAL, 1,
                registerStack.thisRegister(),
                1, 2, 3, 4,
                new MethodRef("Landroid/app/Activity;",
                        "getIntent",
                        null,
                        "Landroid/content/Intent;")));

        // move-result-object must directly follow the invoke to capture its return value; v1 lies
        // in the scratch area below the parameters.
        builder.add(InstructionFactory.singleRegister(DexOpcode.MOVE_RESULT_OBJECT, 1));
    }
}
