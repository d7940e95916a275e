// Stand-in for NeoForge: net.neoforged.neoforge.energy.IEnergyStorage, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.energy;

/** An energy store: amounts moved are returned, simulate only computes them. */
public interface IEnergyStorage {
    int receiveEnergy(int toReceive, boolean simulate);

    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();
}
