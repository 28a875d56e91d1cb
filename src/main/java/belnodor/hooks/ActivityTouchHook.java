/*
 * Instruments an activity's touch dispatch. It reports each incoming MotionEvent, together with
 * the SDK package, to a static DetectTouchUtils method whose name is fixed at construction. It
 * then emits the inherited NamedHook code.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.RegisterMap;

import java.util.Arrays;

import belnodor.instructions.InstructionFactory;
import belnodor.opcodes.DexOpcode;
import belnodor.references.MethodRef;

public final class ActivityTouchHook extends NamedHook
{
    /**
     * Name of the DetectTouchUtils method to call; createHook passes "activityOnTouch".
     */
    private String methodName;
    public ActivityTouchHook(HookTarget targetMethod, String label, boolean requireMojo,
                             String method)
    {
        super(targetMethod, label, false);
        methodName = method;
    }

    @Override
    protected final void emitHookCode(CodeBuilder builder,
                                      RegisterMap registerStack,
                                      int tempRegister)
    {
        // pass the SDK package in v0 and the MotionEvent parameter
        builder.add(InstructionFactory.invoke(DexOpcode.INVOKE_STATIC, 2,
                        0,
                        registerStack.thisRegister() + 1, 3, 4, 5,
                        new MethodRef(
                                "Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;",
                                methodName,
                                Arrays.asList("Ljava/lang/String;", "Landroid/view/MotionEvent;"),
                                "V")));

        // The touch report is emitted before the inherited code, so it comes first in the new
        // body.
        super.emitHookCode(builder, registerStack, tempRegister);
    }
}
