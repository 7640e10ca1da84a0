/*
 * Settings base class whose clone is public and which is restorable from a Parcel.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel

abstract class ImglyPersistableState : ImglySettings {

    constructor()

    protected constructor(parcel: Parcel) : super(parcel)

    public override fun clone(): Any {
        return super.clone()
    }

}
