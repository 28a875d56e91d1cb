/*
 * Base for activity hooks that emit a subclass-supplied step and then the inherited NamedHook
 * code. The label is built from the method name, for example "Activity onCreate".
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.RegisterMap;

import belnodor.config.HookLookup;

public abstract class ActivityHook extends NamedHook
{
    public ActivityHook(HookTarget targetMethod)
    {
        super(targetMethod,
                "Activity " + targetMethod.method.getName(),
                false,
                false);
        HookLookup.getInstance();
    }

    @Override
    protected final void emitHookCode(CodeBuilder builder,
                                      RegisterMap registerStack, int tempRegister)
    {
        // The subclass step is emitted first, so whatever register it fills (v1 in the shown
        // subclasses) is set before the inherited code runs.
        emitActivityCode(builder, registerStack);
        target.method.getName();

        super.emitHookCode(builder, registerStack, tempRegister);
    }

    protected abstract void emitActivityCode(CodeBuilder builder,
                                             RegisterMap registerStack);
}
