/*
 * Wraps a target with the default BasicHook code. At construction it registers the start and end
 * hooks of its ClassHookInfo with HookLookup for that target. InstrumentedMethod.createLibraryHook
 * creates it once a class hook is found.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.RegisterMap;

import belnodor.config.ClassHookInfo;
import belnodor.config.HookLookup;

public final class LibraryMethodHook extends BasicHook
{
    public LibraryMethodHook(HookTarget targetMethod, ClassHookInfo info)
    {
        super(targetMethod, false);
        // info must not be null. Start and end hooks are each registered only when present, so a
        // class hook may supply either one, both or neither.
        if (info.getStartHook() != null)
        {
            HookLookup.getInstance().addHook(targetMethod, info.getStartHook());
        }
        if (info.getEndHook() != null)
        {
            HookLookup.getInstance().addHook(targetMethod, info.getEndHook());
        }
    }

    @Override
    protected final void emitHookCode(CodeBuilder builder,
                                      RegisterMap registerStack, int tempRegister)
    {
        super.emitHookCode(builder, registerStack, tempRegister);
    }
}
